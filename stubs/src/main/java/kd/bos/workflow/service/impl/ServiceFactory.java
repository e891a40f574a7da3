// Stand-in for the workflow engine: the service registry. The workflow service is unavailable when the
// run file's config sets workflow.service.available to false; asking for it then fails, as a lookup of
// a service that is not running does.
package kd.bos.workflow.service.impl;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    private static final WorkflowService WORKFLOW_SERVICE = new WorkflowService();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == WorkflowService.class) {
            if (Boolean.FALSE.equals(Store.config().get("workflow.service.available"))) {
                throw new KDException(new ErrorCode("bos.serviceUnavailable", "服务[%s]不可用。"), "WorkflowService");
            }
            return (T) WORKFLOW_SERVICE;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
