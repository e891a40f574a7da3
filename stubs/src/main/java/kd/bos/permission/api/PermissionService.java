// Stand-in for the host platform: the permission service. Field rules are the store's perm_fieldrule rows
// (user: the user id, entity, app: optional, cannotread: the fields the user may not read).
package kd.bos.permission.api;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionService {
    /** The sum of the user's field rules on the entity in the app. */
    public FieldControlRule getFieldRulesSum(long userId, String appId, String entity) {
        FieldControlRule rule = new FieldControlRule();
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entity", "=", entity));
        for (DynamicObject row : Store.query("perm_fieldrule", new QFilter[] {filter})) {
            if ((row.get("app") == null || row.getString("app").equals(appId)) && row.get("cannotread") instanceof Collection) {
                for (Object field : (Collection<?>) row.get("cannotread")) {
                    rule.getCanNotReadFields().add(field.toString());
                }
            }
        }
        return rule;
    }
}
