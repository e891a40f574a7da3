// Stand-in for the host platform: the platform's micro-services by interface; here the permission service.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {
    /** The service of that type, or null when the stand-in offers none. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            return (T) new PermissionService();
        }
        return null;
    }
}
