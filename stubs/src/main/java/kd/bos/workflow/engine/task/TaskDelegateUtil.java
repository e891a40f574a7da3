// Stand-in for the workflow engine: delegated tasks (wf_identitylink rows of type "trustee").
package kd.bos.workflow.engine.task;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskDelegateUtil {
    /** True when the task is delegated to a trustee and the user is not one of its trustees. */
    public static boolean isContainDeleTaskAndNotTrustee(Long taskId, long userId) {
        boolean delegated = false;
        for (IdentityLinkEntity link : ServiceFactory.getService(WorkflowService.class).getRuntimeService().getIdentityLinksByTaskId(taskId)) {
            if ("trustee".equals(link.getType())) {
                if (link.getUserId() != null && link.getUserId() == userId) {
                    return false;
                }
                delegated = true;
            }
        }
        return delegated;
    }
}
