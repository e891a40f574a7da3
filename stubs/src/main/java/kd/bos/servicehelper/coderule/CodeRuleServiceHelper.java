// Stand-in for the host platform: the code rule service. A number is the entity's prefix, the org and
// the next sequence (one more than the entity's rows in the store).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return String.format("%s-%s-%05d", entity.toUpperCase(), orgId, Store.rows(entity).size() + 1);
    }
}
