// Stand-in for the host platform: users (store entity bos_user: id, name, usertype; 200 is an outside user).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {
    /** Whether the user may work: unless the user's bos_user row says enable false (a user without a row counts as enabled). */
    public static boolean isUserEnable(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null || user.get("enable") == null || user.getBoolean("enable");
    }

    /** The values of the user's bos_user row (id, name, ...), or null for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? null : new HashMap<>(user.getValues());
    }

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
