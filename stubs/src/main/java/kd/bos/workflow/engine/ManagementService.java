// Stand-in for the workflow engine: administrative actions on instances. Each is logged in the store,
// with its plain effect on the instance row (wf_execution).
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Store;
import kd.bos.workflow.exception.WFEngineException;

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
        update(instance(procInstId), "state", "abandoned");
    }

    public void suspendProcessInstanceByProcessInstanceId(Long procInstId) {
        Store.log("suspendProcessInstanceByProcessInstanceId", procInstId);
        update(instance(procInstId), "suspensionState", 2);
    }

    public void revokeSuspendProcessInstancesByIds(String reason, Long procInstId) {
        Store.log("revokeSuspendProcessInstancesByIds", reason, procInstId);
        update(instance(procInstId), "suspensionState", 1);
    }

    public void jumpToNode(Long procInstId, String destNodeId, boolean suspended, String srcNodeId, ILocaleString reason) {
        Store.log("jumpToNode", procInstId, destNodeId, suspended, srcNodeId, reason);
        update(instance(procInstId), "currentActivityId", destNodeId);
    }
}
