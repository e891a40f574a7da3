// Stand-in for the workflow engine: the service registry.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    private static final WorkflowService WORKFLOW_SERVICE = new WorkflowService();

    public static Object getService(Class<?> type) {
        if (type == WorkflowService.class) {
            return WORKFLOW_SERVICE;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
