// Stand-in for the host platform: saves rows into the store, each under the entity number of its type.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row.getDataEntityType().getName(), row);
        }
        return rows;
    }
}
