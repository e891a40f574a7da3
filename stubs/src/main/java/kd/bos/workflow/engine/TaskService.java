// Stand-in for the workflow engine: tasks of the task centre (wf_task to handle, wf_hitaskinst handled;
// the rows of "toApply" are the user's running process instances, wf_execution),
// their handle logs (wf_taskhandlelog), approval records (wf_approvalrecord: one row per node group with
// its children; wf_approvalrecorditem: rows with parentTaskId, the coordination records of that task, and
// groupId with autoCoordinate for automatic coordination) and sensitive-field checks
// (wf_sensitivefieldinfo: taskId, isSensitiveChange).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFEngineException;

public class TaskService {
    public TaskInfo findTaskByIdAndType(Long taskId, String type) {
        if ("toHandle".equals(type)) {
            return Store.toBean(Store.find("wf_task", taskId), TaskEntityImpl.class);
        }
        return Store.toBean(Store.find("wf_hitaskinst", taskId), HistoricTaskInstanceEntityImpl.class);
    }

    /** The bill behind a task: entity number, business key, form keys, bill type and process. */
    public Map<String, String> getBillForTaskCenter(Long taskId, String type) {
        DynamicObject task = Store.find("toHandle".equals(type) ? "wf_task" : "toApply".equals(type) ? "wf_execution" : "wf_hitaskinst", taskId);
        if (task == null) {
            return null;
        }
        Map<String, String> bill = new HashMap<>();
        bill.put("entitynumber", task.getString("entityNumber"));
        bill.put("businesskey", task.getString("businessKey"));
        bill.put("formkey", task.getString("formKey"));
        bill.put("formkeyview", task.getString("formKeyView"));
        bill.put("billtype", task.getString("billType"));
        bill.put("processinstanceid", task.getString("processInstanceId"));
        bill.put("taskDefinitionKey", task.getString("taskDefinitionKey"));
        bill.put("processtype", task.getString("processType"));
        return bill;
    }

    /** The bill that a manual draw of the task creates (the task's targetEntityNumber). */
    public Map<String, Object> getTargetEntityInfoByTaskId(Long taskId) {
        DynamicObject task = Store.find("wf_task", taskId);
        Map<String, Object> info = new HashMap<>();
        info.put("entityNumber", task == null ? null : task.getString("targetEntityNumber"));
        return info;
    }

    public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds) {
        for (Long taskId : taskIds) {
            if (Store.find("wf_task", taskId) == null) {
                throw new WFEngineException(String.format("任务[%s]不存在。", taskId));
            }
        }
        ConvertOpParameter parameter = new ConvertOpParameter();
        parameter.setTaskIds(taskIds);
        return parameter;
    }

    public List<TaskEntity> getTasksByProcessInstanceId(Long procInstId) {
        QFilter[] filters = {new QFilter("processInstanceId", "=", procInstId)};
        return new java.util.ArrayList<>(Store.toBeans(Store.query("wf_task", filters), TaskEntityImpl.class));
    }

    /** Gives the tasks (comma-separated ids) to the users (comma-separated ids) as their new participants. */
    public Map<String, String> adminTransferTasks(String taskIds, String userIds, ILocaleString opinion, Boolean subscribe) {
        Store.log("adminTransferTasks", taskIds, userIds, opinion, subscribe);
        if (taskIds == null) {
            throw new WFEngineException("任务不存在。");
        }
        for (String taskId : taskIds.split(",")) {
            DynamicObject task = Store.find("wf_task", taskId);
            if (task == null) {
                throw new WFEngineException(String.format("任务[%s]不存在。", taskId));
            }
            task.set("participants", userIds.replaceAll(",$", ""));
            Store.save("wf_task", task);
        }
        Map<String, String> result = new HashMap<>();
        result.put("title", ResManager.loadKDString("重新设置参与人成功。", "TaskService_1", "bos-wf-engine"));
        return result;
    }

    public Task getTask(Long taskId) {
        return Store.toBean(Store.find("wf_task", taskId), TaskEntityImpl.class);
    }

    /** Withdraws a handled task, or (with the execution) a started process; recorded in the log. */
    public void withdrawTask(Long taskId, Long executionId) {
        Store.log("withdrawTask", taskId, executionId);
    }

    /** Reminds the handlers of the execution's tasks; recorded in the log. */
    public Map<String, Object> taskReminders(Long executionId, ILocaleString message, String type) {
        return taskReminders(executionId, message, type, null);
    }

    public Map<String, Object> taskReminders(Long executionId, ILocaleString message, String type, Long taskId) {
        Store.log("taskReminders", executionId, message == null ? null : message.getLocaleValue(), type, taskId);
        return new HashMap<>();
    }

    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type) {
        QFilter[] filters = {new QFilter("taskId", "=", taskId), new QFilter("type", "=", type)};
        return Store.toBeans(Store.query("wf_taskhandlelog", filters), TaskHandleLogEntity.class);
    }

    /** The record's node groups of the process instance (or, without one, of the bill). */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String currentTaskId, Boolean isNew) {
        QFilter filter = processInstanceId != null ? new QFilter("processInstanceId", "=", processInstanceId)
                : new QFilter("businessKey", "=", businessKey);
        return new ArrayList<>(Store.toBeans(Store.query("wf_approvalrecord", new QFilter[] {filter}), ApprovalRecordGroup.class));
    }

    public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject row : Store.query("wf_approvalrecorditem", new QFilter[] {new QFilter("parentTaskId", "=", parentTaskId)})) {
            items.add(row.getValues());
        }
        return items;
    }

    /** The coordination records of the task: its wf_approvalrecorditem rows. */
    public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId) {
        return coordinateRecords(new QFilter("parentTaskId", "=", taskId));
    }

    public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
        return coordinateRecords(new QFilter("parentTaskId", "in", taskIds));
    }

    /** The automatic coordination records of the record group. */
    public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long groupId) {
        return coordinateRecords(new QFilter("groupId", "=", groupId).and(new QFilter("autoCoordinate", "=", Boolean.TRUE)));
    }

    private static List<IApprovalRecordItem> coordinateRecords(QFilter filter) {
        return new ArrayList<>(Store.toBeans(Store.query("wf_approvalrecorditem", new QFilter[] {filter}), ApprovalRecordItem.class));
    }

    /** The card of the instance's chat group: its subject and bill (wf_execution), or empty. */
    public Map<String, Object> getParameterForYzjChatCmd(Long procInstId) {
        Map<String, Object> card = new HashMap<>();
        DynamicObject execution = Store.find("wf_execution", procInstId);
        if (execution != null) {
            card.put("title", execution.getString("subject"));
            card.put("entityNumber", execution.getString("entityNumber"));
            card.put("businessKey", execution.getString("businessKey"));
        }
        return card;
    }

    /** The check of the task's sensitive fields, or null when the store holds none. */
    public SensitiveFieldInfo getSensitiveFieldInfo(String entityId, DynamicObject bill, String scene, String nodeType, Long taskId) {
        DynamicObjectCollection rows = Store.query("wf_sensitivefieldinfo", new QFilter[] {new QFilter("taskId", "=", taskId)});
        return rows.isEmpty() ? null : Store.toBean(rows.get(0), SensitiveFieldInfo.class);
    }
}
