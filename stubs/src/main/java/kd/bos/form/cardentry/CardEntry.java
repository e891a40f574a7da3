// Stand-in for the host platform: a card entry; the view records the visibility of its controls per row.
package kd.bos.form.cardentry;

import kd.bos.form.container.Container;
import kd.bos.host.Record;

public class CardEntry extends Container {
    private String entryKey;

    /** The entry of the model that the card entry shows (by default the control's own key). */
    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            Record.of(getView()).put("childVisible", getKey() + "#" + row + "#" + key, visible);
        }
    }
}
