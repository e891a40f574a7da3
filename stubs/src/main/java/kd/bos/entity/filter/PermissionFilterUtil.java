// Stand-in for the host platform: data-permission filters of base-data fields. The stand-in grants the
// user every organisation of the store (bos_org rows).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionFilterUtil {
    /** The organisations the user may pick in an organisation field; null (no filter) for other fields or none. */
    public static QFilter getOrgFilter(BasedataProp prop) {
        if (prop == null || !"bos_org".equals(prop.getBaseEntityId())) {
            return null;
        }
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            orgIds.add(org.getPkValue());
        }
        return new QFilter("id", "in", orgIds);
    }
}
