// Stand-in for the workflow engine: administrative actions on instances. Each is logged in the store,
// with its plain effect on the instance row (wf_execution). An instance being processed (handleState
// ISRUNNING) cannot be terminated; a suspended one jumps only when the caller ignores the suspension.
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class ManagementService {
    private static DynamicObject instance(Long procInstId) {
        DynamicObject execution = Store.find("wf_execution", procInstId);
        if (execution == null) {
            throw new WFEngineException(String.format("流程实例[%s]不存在。", procInstId));
        }
        return execution;
    }

    private static void update(DynamicObject execution, String field, Object value) {
        execution.set(field, value);
        Store.save("wf_execution", execution);
    }

    public void abandonProcessInstance(Long procInstId, ILocaleString message, String dynType) {
        Store.log("abandonProcessInstance", procInstId, message, dynType);
        DynamicObject execution = instance(procInstId);
        if ("ISRUNNING".equals(execution.getString("handleState"))) {
            throw new WFEngineException(String.format("流程实例[%s]正在处理中，请稍后再试。", procInstId));
        }
        update(execution, "state", "abandoned");
    }

    public void suspendProcessInstanceByProcessInstanceId(Long procInstId) {
        Store.log("suspendProcessInstanceByProcessInstanceId", procInstId);
        update(instance(procInstId), "suspensionState", 2);
    }

    public void revokeSuspendProcessInstancesByIds(String reason, Long procInstId) {
        Store.log("revokeSuspendProcessInstancesByIds", reason, procInstId);
        update(instance(procInstId), "suspensionState", 1);
    }

    public void jumpToNode(Long procInstId, String destNodeId, boolean ignoreSuspend, String srcNodeId, ILocaleString reason) {
        Store.log("jumpToNode", procInstId, destNodeId, ignoreSuspend, srcNodeId, reason);
        DynamicObject execution = instance(procInstId);
        if (execution.getInt("suspensionState") == 2) {
            if (!ignoreSuspend) {
                String billNo = execution.getString("billNo");
                throw billNo == null ? new KDException(WFErrorCode.processSuspendSimple())
                        : new KDException(WFErrorCode.processSuspend(), billNo);
            }
            execution.set("suspensionState", 1);
        }
        update(execution, "currentActivityId", destNodeId);
    }

    /** Sets the start condition of a definition; with delete, removes it (see ProcessDefinitions). */
    public void updateStartUpConditionalRule(Long procDefId, String condition, boolean delete, String condRuleId) {
        kd.bos.workflow.engine.impl.cmd.management.ProcessDefinitions.updateStartCondition(procDefId, condition, delete, condRuleId);
    }
}
