// Stand-in for the host platform: the values of new entry rows, by field and row, for one batch.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /** The fields are named as values are set, so the names given here may be none. */
    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    /** The values of the row, by field. */
    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
