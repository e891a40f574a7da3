// Stand-in for the host platform: a filter grid, in which the user builds a condition on the fields of an
// entity. Its entity and the fields it offers are recorded on the view ("filterGrids"); the condition the
// client holds is the control's view state ({"filterCondition": {...}}, from the run file's viewState), and
// a value the plug-in sets goes to the client as that state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IClientViewProxy;
import kd.bos.host.Record;

public class FilterGrid extends Control {
    private String entityNumber;
    /** What the grid shows: entityNumber, filterFieldKeys. */
    private final Map<String, Object> shown = new LinkedHashMap<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        shown.put("entityNumber", entityNumber);
        Record.of(getView()).put("filterGrids", getKey(), shown);
    }

    /** The fields the user may filter on. */
    public void setFilterFieldKeys(List<String> fieldKeys) {
        shown.put("filterFieldKeys", new ArrayList<>(fieldKeys));
        Record.of(getView()).put("filterGrids", getKey(), shown);
    }

    /** Shows the condition in the grid. */
    public void SetValue(FilterCondition condition) {
        FilterGridState state = new FilterGridState();
        state.setFilterCondition(condition);
        postBack(state);
    }

    /** What the grid holds on the client. */
    public FilterGridState getFilterGridState() {
        Object state = getView().getService(IClientViewProxy.class).getViewState(getKey());
        return state == null ? new FilterGridState() : JSON.parseObject(JSON.toJSONString(state), FilterGridState.class);
    }

    /** The client state of a filter grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
