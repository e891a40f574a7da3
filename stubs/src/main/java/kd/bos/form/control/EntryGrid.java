// Stand-in for the host platform: the grid of an entry; the run file sets its focused and selected rows.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    private final EntryState entryState = new EntryState();
    private String entryKey;

    /** The entry of the model that the grid shows (by default the grid's own key). */
    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The listener hears clicks on the grid's hyperlink cells. */
    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        kd.bos.host.Listeners.add(getView(), "hyperLinkClick", getKey(), listener);
    }

    /** The listener hears clicks on the grid's rows. */
    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        kd.bos.host.Listeners.add(getView(), "rowClick", getKey(), listener);
    }

    /** A property of a column on the client (e.g. "vi": visible); recorded under columnProperties. */
    public void setColumnProperty(String column, String property, Object value) {
        kd.bos.host.Record.of(getView()).put("columnProperties", getKey() + "." + column + "." + property, value);
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** The rows of the entry this grid shows. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getEntryKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
