// Stand-in for the workflow engine: running instances and tasks, read from the store
// (wf_execution: suspensionState 2 = suspended, superExecutionId; wf_task: processInstanceId, category).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class RuntimeService {
    public ExecutionEntity getProcessInstance(Long procInstId) {
        return Store.toBean(Store.find("wf_execution", procInstId), ExecutionEntity.class);
    }

    public List<ExecutionEntity> getSuspendedExecutions(List<Long> procInstIds) {
        QFilter filter = new QFilter("id", "in", procInstIds).and(new QFilter("suspensionState", "=", 2));
        return Store.toBeans(Store.query("wf_execution", new QFilter[] {filter}), ExecutionEntity.class);
    }

    public boolean isAllProcInstAllowSuspend(List<Long> procInstIds) {
        for (Long id : procInstIds) {
            DynamicObject execution = Store.find("wf_execution", id);
            if (execution == null || execution.getInt("suspensionState") == 2) {
                return false;
            }
        }
        return true;
    }

    public int getSSCOrAutoOrNotifyTaskCount(List<Long> procInstIds) {
        QFilter filter = new QFilter("processInstanceId", "in", procInstIds)
                .and(new QFilter("category", "in", Arrays.asList("SSCApprove", "AutoTask", "NotifyTask")));
        return Store.query("wf_task", new QFilter[] {filter}).size();
    }

    /** The instances among the given ones that have sub-process instances. */
    public List<Long> getProcessInstanceIdsWithSubProcTag(List<Long> procInstIds) {
        List<Long> result = new ArrayList<>();
        for (Object id : procInstIds) {
            if (!Store.query("wf_execution", new QFilter[] {new QFilter("superExecutionId", "=", id)}).isEmpty()) {
                result.add(Long.valueOf(id.toString()));
            }
        }
        return result;
    }

    public List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId) {
        return Store.toBeans(Store.query("wf_identitylink", new QFilter[] {new QFilter("taskId", "=", taskId)}), IdentityLinkEntity.class);
    }
}
