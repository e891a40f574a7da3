// Stand-in for the host platform: the registry of the platform's micro-services by interface: the workflow
// service is the engine's (unavailable, as a service that is not running, when the run file's config says so),
// and the permission service.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    /** The service of that type, or null when the stand-in offers none. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IWorkflowService.class) {
            return (T) kd.bos.workflow.service.impl.ServiceFactory.getService(WorkflowService.class);
        }
        if (type == PermissionService.class) {
            return (T) new PermissionService();
        }
        return null;
    }
}
