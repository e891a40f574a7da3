// Stand-in for the host platform: a combo field; the items it is given are recorded on the view.
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Record;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        Map<String, String> shown = new LinkedHashMap<>();
        for (ComboItem item : items) {
            shown.put(item.getValue(), item.getCaption() == null ? null : item.getCaption().getLocaleValue());
        }
        Record.of(getView()).put("comboItems", getKey(), shown);
    }
}
