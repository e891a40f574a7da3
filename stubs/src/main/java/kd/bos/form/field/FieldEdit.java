// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.Record;

public class FieldEdit extends Control {
    private String entryKey;

    /** The editor shows the entry's current row (none: a head field). */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        Record.of(getView()).put("captions", getKey(), caption.getLocaleValue());
    }

    public void setEnable(String key, boolean enable, int row) {
        Record.of(getView()).put("enableRows", (key == null || key.isEmpty() ? getKey() : key) + "#" + row, enable);
    }
}
