// Stand-in for the host platform: a user field; its picker (the bos_user list) opens on showDataSelect, after
// the registered data-select listeners have set its selection mode, preselected users and close callback.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.DataSelectEvent;

public class UserEdit extends BasedataEdit {
    private final List<Consumer<DataSelectEvent>> dataSelectListeners = new ArrayList<>();
    private boolean multiple;
    private boolean mustInput;

    public void setUserF7MultipleSelect(boolean multiple) {
        this.multiple = multiple;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void addDataSelectEventListener(Consumer<DataSelectEvent> listener) {
        dataSelectListeners.add(listener);
    }

    /** Opens the user picker of the field with its filters, as the listeners set it up. */
    public void showDataSelect() {
        DataSelectEvent event = new DataSelectEvent(this, multiple);
        for (Consumer<DataSelectEvent> listener : dataSelectListeners) {
            listener.accept(event);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("bos_user");
        parameter.setLookUp(Boolean.TRUE);
        parameter.setMultiSelect(event.isMultiple());
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.getListFilterParameter().getQFilters().addAll(getQFilters());
        if (event.getSelectedValues() != null) {
            parameter.setSelectedRows(event.getSelectedValues().toArray());
        }
        parameter.setCustomParam("mustInput", mustInput);
        parameter.setCloseCallBack(event.getCloseCallBack());
        getView().showForm(parameter);
    }
}
