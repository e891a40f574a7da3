// Stand-in for the host platform: turns query rows into plain data rows.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** One DynamicObject per row, holding the row's columns. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : dataSet) {
            rows.add(new DynamicObject(Store.values(row)));
        }
        return rows;
    }
}
