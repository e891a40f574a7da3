// Stand-in for the host platform: users (store entity bos_user: id, name, usertype; 200 is an outside user).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {
    /** The base type of each user that has one. */
    public static Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> types = new HashMap<>();
        for (DynamicObject user : Store.query("bos_user", new QFilter[] {new QFilter("id", "in", userIds)})) {
            if (user.get("usertype") != null) {
                types.put(user.getLong("id"), user.getInt("usertype"));
            }
        }
        return types;
    }
}
