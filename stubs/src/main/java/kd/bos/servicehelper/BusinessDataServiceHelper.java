// Stand-in for the host platform: loads business data from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        java.util.List<DynamicObject> rows = Store.query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
