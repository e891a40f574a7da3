// Stand-in for the host platform: the base of grid controls, with their focused and selected rows.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    public abstract EntryState getEntryState();
}
