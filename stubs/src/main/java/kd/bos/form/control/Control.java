// Stand-in for the host platform: a control of a form, found by its key.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** The host binds the model's data to the control (when the view shows its data); nothing to bind here. */
    public void bindData(kd.bos.form.BindingContext context) {
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        kd.bos.host.Listeners.add(view, "click", key, listener);
    }
}
