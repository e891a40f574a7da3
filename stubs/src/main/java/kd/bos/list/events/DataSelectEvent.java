// Stand-in for the host platform: a data picker is about to open; its listeners set how it picks.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.CloseCallBack;

/**
 * Holds the picker's multiple flag from the constructor; selected values and close callback stay
 * null until set.
 */
public class DataSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean multiple;
    private List<Object> selectedValues;
    private CloseCallBack closeCallBack;

    public DataSelectEvent(Object source, boolean multiple) {
        super(source);
        this.multiple = multiple;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public List<Object> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<Object> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
