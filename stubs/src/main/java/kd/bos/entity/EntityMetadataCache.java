// Stand-in for the host platform: entity metadata, from the store row bos_entityobject (id = entity
// number, mainorg = the main organisation field, orgfunc = that field's business function).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = new MainEntityType(number, null);
        DynamicObject row = Store.find("bos_entityobject", number);
        String mainOrg = row == null ? null : row.getString("mainorg");
        if (mainOrg != null && !mainOrg.isEmpty()) {
            type.setMainOrg(mainOrg);
            type.getProperties().add(new MainOrgProp(mainOrg, row.getString("orgfunc")));
        }
        return type;
    }
}
