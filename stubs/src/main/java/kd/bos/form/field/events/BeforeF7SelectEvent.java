// Stand-in for the host platform: an F7 picker about to open, with its show parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListShowParameter formShowParameter = new ListShowParameter();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    /** The field whose picker opens: the property named by the control's key. */
    public IDataEntityProperty getProperty() {
        String key = ((Control) getSource()).getKey();
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(key);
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
