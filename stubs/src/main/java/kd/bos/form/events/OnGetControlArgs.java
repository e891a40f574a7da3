// Stand-in for the host platform: the view asks its plug-ins for a control that its layout does not declare
// (a control added at run time); a plug-in may supply one.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    /** The control supplied joins the view at once, so listeners can register on it. */
    public void setControl(Control control) {
        this.control = control;
        if (control != null && getSource() instanceof kd.bos.form.IFormView) {
            control.setView((kd.bos.form.IFormView) getSource());
        }
    }
}
