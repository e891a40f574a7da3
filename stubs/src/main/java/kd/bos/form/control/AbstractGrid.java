// Stand-in for the host platform: the base of grid controls, with their focused and selected rows; its items are
// the editors of its columns.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {
    public abstract EntryState getEntryState();
}
