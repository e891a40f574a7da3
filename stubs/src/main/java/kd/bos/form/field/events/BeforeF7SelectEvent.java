// Stand-in for the host platform: an F7 picker about to open, with its show parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListShowParameter formShowParameter = new ListShowParameter();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
