// Stand-in for the host platform: the base of the form data models; it creates a batch of entry rows.
package kd.bos.entity.datamodel;

import java.util.Map;

public abstract class AbstractFormDataModel implements IDataModel {
    /** One new row per row of the setter, holding its values; gives the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entry);
            for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
                setValue(value.getKey(), value.getValue(), rows[i]);
            }
        }
        return rows;
    }
}
