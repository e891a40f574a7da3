// Stand-in for the host platform: a control of a form, found by its key.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    /** What the control sends to its client side (actions, control methods); set with the view. */
    protected IClientViewProxy clientViewProxy;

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
        this.clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
    }

    /** The host binds the control to the form's data (when the form opens or is updated); a plain control does nothing. */
    public void bindData(BindingContext bctx) {
    }

    /** Keeps the value as the control's view state, which the client proxy's getViewState gives back. */
    public void postBack(Object value) {
        ((FormView) view).putViewState(key, value);
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        kd.bos.host.Listeners.add(view, "click", key, listener);
    }
}
