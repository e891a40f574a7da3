// Stand-in for the host platform: finds metadata by number (store bos_formmeta: id, number).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MetadataReader {
    /** The id of the metadata with the number, or null when the store holds none. */
    public String loadIdByNumber(String number, MetaCategory category) {
        DynamicObjectCollection rows = Store.query("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)});
        return rows.isEmpty() ? null : rows.get(0).getString("id");
    }
}
