// Stand-in for the host platform: saves rows into the in-memory store, under the entity of each row's type.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Saves the rows (a new row gets its key) and gives them back. */
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row.getDataEntityType().getName(), row);
        }
        return rows;
    }
}
