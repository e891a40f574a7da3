// Stand-in for the host platform: the filter a list opens with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    private List<String> selectFields;

    /** The fields the list shows as selected (e.g. the current value). */
    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
