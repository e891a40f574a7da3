// Stand-in for the host platform: one changed cell, with its old value and the row that holds it.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final Object newValue;
    private Object oldValue;
    private DynamicObject dataEntity;

    public ChangeData(int rowIndex, Object newValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public ChangeData(int rowIndex, Object newValue, Object oldValue, DynamicObject dataEntity) {
        this(rowIndex, newValue);
        this.oldValue = oldValue;
        this.dataEntity = dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    /** The head row or the entry row whose cell changed. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
