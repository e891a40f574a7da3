// Stand-in for the workflow engine: checks of a task before it is handled: its instance must not be suspended
// (suspension state "2") and the task must be active.
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

public class TaskHelper {
    public static void validateTaskStatus(String billNo, String suspensionState, String activeState) {
        if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState) || "false".equalsIgnoreCase(activeState)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的流程已挂起，不能处理，请联系管理员。",
                    "TaskHelper_1", "bos-wf-engine"), billNo == null ? "" : billNo));
        }
    }
}
