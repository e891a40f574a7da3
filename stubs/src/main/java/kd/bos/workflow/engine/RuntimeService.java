// Stand-in for the workflow engine: running instances and tasks, read from the store
// (wf_execution: suspensionState 2 = suspended, superExecutionId; wf_task: processInstanceId, category;
// wf_failedjob: failed jobs with their processInstanceId; wf_runtimeparselog: addressing log steps;
// wf_hiprocinst: a bill's instances by businessKey, in the order they started; wf_billrelation: businessKey,
// processInstanceId of the business flow a bill takes part in).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class RuntimeService {
    /** How many times the bill entered a process. */
    public Long findBillEnterProcessTimes(String businessKey) {
        return (long) Store.query("wf_hiprocinst", new QFilter[] {new QFilter("businessKey", "=", businessKey)}).size();
    }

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

    public List<ExecutionEntity> findExecutionListByIds(List<Long> ids) {
        return Store.toBeans(Store.query("wf_execution", new QFilter[] {new QFilter("id", "in", ids)}), ExecutionEntity.class);
    }

    /** Runs each failed job again: it leaves the failed jobs, or fails when its instance no longer runs. */
    public HandleFailedJobResult handleFailedJobs(List<Long> jobIds) {
        Store.log("handleFailedJobs", jobIds);
        HandleFailedJobResult result = new HandleFailedJobResult();
        for (Long jobId : jobIds) {
            DynamicObject job = Store.find("wf_failedjob", jobId);
            if (job == null) {
                result.getFailMsgList().add(String.format("异常任务[%s]不存在。", jobId));
            } else if (Store.find("wf_execution", job.get("processInstanceId")) == null) {
                result.getFailMsgList().add(String.format("异常任务[%s]的流程实例[%s]已不存在。", jobId, job.get("processInstanceId")));
            } else {
                Store.delete("wf_failedjob", new QFilter[] {new QFilter("id", "=", jobId)});
                result.getSuccessMsgList().add(String.format("异常任务[%s]处理成功。", jobId));
            }
        }
        return result;
    }

    public void deleteFailedJobs(List<Long> jobIds, String appId) {
        Store.log("deleteFailedJobs", jobIds, appId);
        Store.delete("wf_failedjob", new QFilter[] {new QFilter("id", "in", jobIds)});
    }

    /**
     * The newest process instance of the bill (wf_hiprocinst by businessKey and createDate; the later row on a
     * tie), else its running instance (wf_execution by businessKey), or null.
     */
    public Long getProcInstIdByBusKey(String businessKey) {
        Long newest = null;
        long newestDate = Long.MIN_VALUE;
        for (DynamicObject row : Store.query("wf_hiprocinst", new QFilter[] {new QFilter("businessKey", "=", businessKey)})) {
            if (newest == null || row.getLong("createDate") >= newestDate) {
                newest = row.getLong("id");
                newestDate = row.getLong("createDate");
            }
        }
        if (newest == null) {
            List<DynamicObject> executions = Store.query("wf_execution", new QFilter[] {new QFilter("businessKey", "=", businessKey)});
            newest = executions.isEmpty() ? null : executions.get(0).getLong("id");
        }
        return newest;
    }

    /** The process instance that the bill takes part in through the bill relations of a business flow (wf_billrelation), or null. */
    public Long getProcInstIdFromBillRelation(String businessKey) {
        List<DynamicObject> rows = Store.query("wf_billrelation", new QFilter[] {new QFilter("businessKey", "=", businessKey)});
        return rows.isEmpty() ? null : rows.get(0).getLong("processInstanceId");
    }

    /** The addressing log of a bill, in step order. */
    public List<RuntimeParseLogEntity> findAddressParseLog(String entityNumber, String billNo) {
        QFilter filter = new QFilter("entityNumber", "=", entityNumber).and(new QFilter("billNo", "=", billNo));
        List<DynamicObject> rows = new ArrayList<>(Store.query("wf_runtimeparselog", new QFilter[] {filter}));
        rows.sort((a, b) -> Long.compare(a.getLong("step"), b.getLong("step")));
        return Store.toBeans(rows, RuntimeParseLogEntity.class);
    }

    /** Who applied for the bill of the instance: the starterId of its wf_execution row, with the name (bos_user). */
    public java.util.Map<String, Object> findBizApplierInfoByProcessInstanceId(Long procInstId) {
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        DynamicObject instance = Store.find("wf_execution", procInstId);
        if (instance != null && instance.get("starterId") != null) {
            DynamicObject user = Store.find("bos_user", instance.get("starterId"));
            info.put("bizApplier", instance.getLong("starterId"));
            info.put("bizApplierName", user == null ? null : user.getString("name"));
        }
        return info;
    }

    /** Runs the operation on the bill of the task (its entityNumber and businessKey; kd.bos.host.BillOperations). */
    public kd.bos.entity.operate.result.OperationResult invokeBusinessOperation(Long taskId, String operation, java.util.Map<String, String> variables) {
        DynamicObject task = Store.find("wf_task", taskId);
        if (task == null) {
            throw new kd.bos.workflow.exception.WFObjectNotFoundException(kd.bos.workflow.exception.WFErrorCode.objectNotFound(), "任务", taskId);
        }
        return kd.bos.host.BillOperations.run(task.getString("entityNumber"), operation, task.get("businessKey"), variables);
    }
}
