// Stand-in for the host platform: permission checks, answered from the run file's granted items.
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;

public class PermissionServiceHelper {
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return Store.hasPerm(appId, entityNum, permItemId);
    }
}
