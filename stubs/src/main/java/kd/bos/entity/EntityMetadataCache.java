// Stand-in for the host platform: entity metadata by id, read from the store's bos_formmeta rows (id, number).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class EntityMetadataCache {
    /** The entity type named by the number of the metadata with this id; null when the store holds none. */
    public static MainEntityType getDataEntityTypeById(String id) {
        DynamicObject meta = id == null ? null : Store.find("bos_formmeta", id);
        return meta == null ? null : new MainEntityType(meta.getString("number"), null);
    }
}
