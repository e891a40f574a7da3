// Stand-in for the host platform: entity metadata, from the store row bos_entityobject (id = entity
// number, mainorg = the main organisation field, orgfunc = that field's business function, name = the
// display name, else the number), or by metadata id from the store's bos_formmeta rows (id, number).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = new MainEntityType(number, null);
        DynamicObject row = Store.find("bos_entityobject", number);
        type.setDisplayName(row == null || row.get("name") == null ? new LocaleString(number) : LocaleString.fromMap(row.getLocaleString("name")));
        String mainOrg = row == null ? null : row.getString("mainorg");
        if (mainOrg != null && !mainOrg.isEmpty()) {
            type.setMainOrg(mainOrg);
            type.getProperties().add(new MainOrgProp(mainOrg, row.getString("orgfunc")));
        }
        return type;
    }

    /** The entity type named by the number of the metadata with this id; null when the store holds none. */
    public static MainEntityType getDataEntityTypeById(String id) {
        DynamicObject meta = id == null ? null : Store.find("bos_formmeta", id);
        return meta == null ? null : new MainEntityType(meta.getString("number"), null);
    }
}
