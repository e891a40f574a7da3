// Stand-in for the host platform: queries on the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /** The first matching row with the named fields, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching rows with the named fields (comma-separated) only. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : Store.query(entity, filters)) {
            DynamicObject picked = new DynamicObject();
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (!name.isEmpty()) {
                    picked.set(name, row.get(name));
                }
            }
            result.add(picked);
        }
        return result;
    }
}
