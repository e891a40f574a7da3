// Stand-in for the host platform: a text field; its button click reaches the registered listeners.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    /** The model's property of the field. */
    public IDataEntityProperty getProperty() {
        return getModel().getDataEntityType().getProperty(getKey());
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
