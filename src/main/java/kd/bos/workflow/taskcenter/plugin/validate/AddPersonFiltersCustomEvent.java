package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * Custom event fired before a person picker opens, so that the plug-ins of the view can add filters
 * to the persons offered. Handlers may change the list or replace it.
 */
public class AddPersonFiltersCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private List<QFilter> qFilters;

    public AddPersonFiltersCustomEvent(Object source, String key, String eventName, String eventArgs,
            List<QFilter> qFilters) {
        super(source, key, eventName, eventArgs);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
