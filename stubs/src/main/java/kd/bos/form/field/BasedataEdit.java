// Stand-in for the host platform: a base-data field; its F7 picker tells the registered listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Listeners;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<QFilter> qFilters = new ArrayList<>();

    /** Filters that the picker of this field always opens with. */
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        Listeners.add(getView(), "beforeF7Select", getKey(), listener);
    }
}
