// Stand-in for the workflow engine: the service registry.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    private static final WorkflowService WORKFLOW_SERVICE = new WorkflowService();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == WorkflowService.class) {
            return (T) WORKFLOW_SERVICE;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
