// Stand-in for the workflow engine: the rows selected in a list, as the bill relation graph reads them:
// the bill of the first row, and the entry and entry rows selected when the list shows entry rows. It is read back
// from its JSON (the graph page keeps it so).
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class SelectedRowData {
    private Object primaryKeyValue;
    private String entryEntityKey;
    private List<Object> entryPrimaryKeyValues = new ArrayList<>();

    public SelectedRowData() {
    }

    public SelectedRowData(ListSelectedRowCollection rows) {
        this.primaryKeyValue = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        String entry = null;
        for (ListSelectedRow row : rows) {
            if (row.getEntryPrimaryKeyValue() != null) {
                entryPrimaryKeyValues.add(row.getEntryPrimaryKeyValue());
                entry = entry == null ? row.getEntryEntityKey() : entry;
            }
        }
        this.entryEntityKey = entry;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public List<Object> getEntryPrimaryKeyValues() {
        return entryPrimaryKeyValues;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public void setEntryPrimaryKeyValues(List<Object> entryPrimaryKeyValues) {
        this.entryPrimaryKeyValues = entryPrimaryKeyValues;
    }
}
