// Stand-in for the host platform: the grid of an entry; the run file sets its focused and selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }
}
