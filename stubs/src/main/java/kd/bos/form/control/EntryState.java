// Stand-in for the host platform: the focused and selected rows of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private int[] selectedRows = new int[0];

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public int[] getFocusRows() {
        return focusRow < 0 ? new int[0] : new int[] {focusRow};
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
