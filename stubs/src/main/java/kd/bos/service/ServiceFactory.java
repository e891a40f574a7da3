// Stand-in for the host platform: the registry of the platform's services; the workflow service is the
// engine's (unavailable, as a service that is not running, when the run file's config says so).
package kd.bos.service;

import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IWorkflowService.class) {
            return (T) kd.bos.workflow.service.impl.ServiceFactory.getService(WorkflowService.class);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
