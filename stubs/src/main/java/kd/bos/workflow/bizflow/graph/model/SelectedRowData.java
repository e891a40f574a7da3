// Stand-in for the workflow engine: the rows selected in a list, as the bill relation graph reads them:
// the bill of the first row, and the entry and entry rows selected when the list shows entry rows.
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class SelectedRowData {
    private final Object primaryKeyValue;
    private final String entryEntityKey;
    private final List<Object> entryPrimaryKeyValues = new ArrayList<>();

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
}
