// Stand-in for the workflow engine: tasks of the task centre (wf_task to handle, wf_hitaskinst handled;
// the rows of "toApply" are the user's running process instances, wf_execution),
// their handle logs (wf_taskhandlelog), approval records (wf_approvalrecord: one row per node group with
// its processInstanceId, businessKey and children; wf_approvalrecorditem: rows with parentTaskId), the
// instances of a bill (wf_hiprocinst: businessKey, entitynumber, superProcessInstanceId, createDate),
// sensitive-field checks (wf_sensitivefieldinfo: taskId, isSensitiveChange) and the addressing of a bill
// to the first process definition of its entity (wf_processdefinition: entrabillid.number).
// Automatic coordination entries are wf_approvalrecorditem rows with their groupId and autoCoordinate true.
// A transfer of to-do tasks puts the transferee in the owner's place among the task's participants and keeps
// a "transfer" handle log (ownerId -> assigneeid, opinion, createDate); a "delegate" log tells that the owner's
// task went to a trustee. Business tasks are wf_task rows with bizTask true.
// Opening, routing and handling tasks (context, next nodes, complete, transfer, coordination, notes) is
// kd.bos.workflow.engine.impl.cmd.task.TaskHandling, which describes the rows it reads and writes.
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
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

    /** Withdraws a handled task, or (with the execution) a started process; recorded in the log (effect: TaskWithdrawal). */
    public void withdrawTask(Long taskId, Long executionId) {
        Store.log("withdrawTask", taskId, executionId);
        kd.bos.workflow.engine.impl.cmd.task.TaskWithdrawal.withdraw(taskId, executionId);
    }

    /** Reminds the handlers of the execution's tasks; recorded in the log. */
    public Map<String, Object> taskReminders(Long executionId, ILocaleString message, String type) {
        return taskReminders(executionId, message, type, null);
    }

    public Map<String, Object> taskReminders(Long executionId, ILocaleString message, String type, Long taskId) {
        if ("query".equals(type)) {
            // Only asks whom a reminder reaches (see TaskWithdrawal).
            return kd.bos.workflow.engine.impl.cmd.task.TaskWithdrawal.reminderInfo(executionId);
        }
        Store.log("taskReminders", executionId, message == null ? null : message.getLocaleValue(), type, taskId);
        return new HashMap<>();
    }

    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type) {
        QFilter[] filters = {new QFilter("taskId", "=", taskId), new QFilter("type", "=", type)};
        List<TaskHandleLogEntity> logs = Store.toBeans(Store.query("wf_taskhandlelog", filters), TaskHandleLogEntity.class);
        for (TaskHandleLogEntity log : logs) {
            // The engine shows who acted and to whom by their names.
            log.setOwnerFormat(WfUtils.getUserText(log.getOwnerId()));
            log.setAssigneeFormat(WfUtils.getUserText(log.getAssigneeid()));
        }
        return logs;
    }

    /**
     * The transfer records that the user's trustees made of the task (of its coordination tasks when
     * coordinate): the "transfer" logs whose owner got the task from the user by a "delegate" log.
     */
    public List<TaskHandleLogEntity> getDelegateTransferRecordsData(Long taskId, Long userId, boolean coordinate) {
        List<Object> taskIds = new ArrayList<>();
        if (coordinate) {
            getApprovalRecordItemsByParentTaskId(taskId).forEach(item -> taskIds.add(item.get("taskId")));
        } else {
            taskIds.add(taskId);
        }
        List<TaskHandleLogEntity> records = new ArrayList<>();
        for (Object id : taskIds) {
            Long task = Long.valueOf(String.valueOf(id));
            for (TaskHandleLogEntity delegate : getTaskHandleLogEntitiesByTaskIdAndType(task, "delegate")) {
                if (userId.equals(delegate.getOwnerId())) {
                    for (TaskHandleLogEntity transfer : getTaskHandleLogEntitiesByTaskIdAndType(task, "transfer")) {
                        if (delegate.getAssigneeid().equals(transfer.getOwnerId())) {
                            records.add(transfer);
                        }
                    }
                }
            }
        }
        return records;
    }

    /** The to-do tasks (wf_task rows) with these ids; the stand-in reads every field. */
    public List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String selectFields) {
        QFilter[] filters = {new QFilter("id", "in", taskIds)};
        return new ArrayList<>(Store.toBeans(Store.query("wf_task", filters), TaskEntityImpl.class));
    }

    /**
     * Transfers the owner's to-do tasks to the transferee; gives the counts, the summary (title), the
     * failure reasons (details, and failList joined by "#").
     */
    public Map<String, String> tasksTransfer(List<Long> taskIds, Long transfereeId, ILocaleString opinion, Boolean subscribe, Long ownerId) {
        Store.log("tasksTransfer", taskIds, transfereeId, opinion == null ? null : opinion.getLocaleValue(), subscribe, ownerId);
        List<String> failures = new ArrayList<>();
        for (Long taskId : taskIds) {
            String failure = transfer(taskId, ownerId, transfereeId, opinion);
            if (failure != null) {
                failures.add(failure);
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("successCount", String.valueOf(taskIds.size() - failures.size()));
        result.put("failCount", String.valueOf(failures.size()));
        result.put("title", String.format(ResManager.loadKDString("共“%1$s”%2$s条任务，成功%3$s条，失败%4$s条。", "TasksTransferCmd_1", "bos-wf-engine"),
                WfConfigurationUtil.getTransferName(), taskIds.size(), taskIds.size() - failures.size(), failures.size()));
        result.put("details", failures.isEmpty() ? "" : ResManager.loadKDString("失败原因:\r\n", "TasksTransferCmd_2", "bos-wf-engine") + String.join("\r\n", failures));
        result.put("failList", String.join("#", failures));
        return result;
    }

    /**
     * Transfers one to-do task from the owner to the transferee (the message center's business tasks too):
     * the transferee takes the owner's place among its participants and a "transfer" log is kept. Gives
     * the reason when it fails (the task is gone, or the transferee handles it already), else null.
     */
    public static String transfer(Long taskId, Long ownerId, Long transfereeId, ILocaleString opinion) {
        DynamicObject task = Store.find("wf_task", taskId);
        if (task == null) {
            return String.format(ResManager.loadKDString("任务[%s]不存在。", "TasksTransferCmd_4", "bos-wf-engine"), taskId);
        }
        List<String> participants = new ArrayList<>();
        String current = task.getString("participants");
        if (current != null && !current.isEmpty()) {
            participants.addAll(Arrays.asList(current.split(",")));
        }
        if (participants.contains(String.valueOf(transfereeId))) {
            return String.format(ResManager.loadKDString("%1$s已是任务[%2$s]的处理人。", "TasksTransferCmd_3", "bos-wf-engine"),
                    WfUtils.getUserText(transfereeId), taskId);
        }
        participants.remove(String.valueOf(ownerId));
        participants.add(String.valueOf(transfereeId));
        task.set("participants", String.join(",", participants));
        Store.save("wf_task", task);
        DynamicObject log = new DynamicObject();
        log.set("taskId", taskId);
        log.set("type", "transfer");
        log.set("ownerId", ownerId);
        log.set("assigneeid", transfereeId);
        log.set("opinion", opinion == null ? null : opinion.getLocaleValue());
        log.set("createDate", new Date());
        Store.save("wf_taskhandlelog", log);
        return null;
    }

    /** The record's node groups of the process instance (or, without one, of the bill). */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String currentTaskId, Boolean isNew) {
        QFilter filter = processInstanceId != null ? new QFilter("processInstanceId", "=", processInstanceId)
                : new QFilter("businessKey", "=", businessKey);
        return new ArrayList<>(Store.toBeans(Store.query("wf_approvalrecord", new QFilter[] {filter}), ApprovalRecordGroup.class));
    }

    /** The record's node groups of the process instance (or, without one, of the bill). */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey) {
        return queryApprovalRecord(processInstanceId, businessKey, null, Boolean.TRUE);
    }

    /**
     * The record of the bill: of the given instances, else of all its top-level instances (all), else of
     * its newest one; a bill without instances gives the groups kept under its business key.
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String entityNumber, boolean all, List<HistoricProcessInstanceEntity> instances) {
        List<Long> ids = new ArrayList<>();
        if (instances != null) {
            instances.forEach(instance -> ids.add(instance.getId()));
        } else {
            List<DynamicObject> rows = instances(businessKey, entityNumber, false);
            if (rows.isEmpty()) {
                return queryApprovalRecord(null, businessKey);
            }
            for (DynamicObject row : all ? rows : rows.subList(rows.size() - 1, rows.size())) {
                ids.add(row.getLong("id"));
            }
        }
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        for (Long id : ids) {
            groups.addAll(queryApprovalRecord(id, businessKey));
        }
        return groups;
    }

    /** The record's node groups of the process instance; the params only name the caller's operation. */
    public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, Long processInstanceId, Map<String, Object> params) {
        return queryApprovalRecord(processInstanceId, businessKey, null, null);
    }

    /** The record's node groups of the bill's newest process instance, or of all its instances. */
    public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String entityNumber, boolean all) {
        return queryApprovalRecord(businessKey, entityNumber, all, null);
    }

    /** The top-level process instances of the bill, by creation date (newest first when desc). */
    public List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String businessKey, String entityNumber, String selectFields, String orderBy, boolean desc) {
        return Store.toBeans(instances(businessKey, entityNumber, desc), HistoricProcessInstanceEntity.class);
    }

    private static List<DynamicObject> instances(String businessKey, String entityNumber, boolean desc) {
        QFilter filter = new QFilter("businessKey", "=", businessKey);
        if (entityNumber != null && !entityNumber.isEmpty()) {
            filter = filter.and(new QFilter("entitynumber", "=", entityNumber));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.query("wf_hiprocinst", new QFilter[] {filter})) {
            if (row.getLong("superProcessInstanceId") == 0L) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> desc ? Long.compare(b.getLong("createDate"), a.getLong("createDate")) : Long.compare(a.getLong("createDate"), b.getLong("createDate")));
        return rows;
    }

    /** The process definition that the bill would start with on this operation: the first of its entity, or null. */
    public Long addressProcess(String operation, DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        for (DynamicObject definition : Store.rows("wf_processdefinition")) {
            DynamicObject billType = definition.getDynamicObject("entrabillid");
            if (billType != null && entity != null && entity.equals(billType.getString("number"))) {
                return definition.getLong("id");
            }
        }
        return null;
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

    /**
     * The card of the instance's chat group: its subject (or name), bill number, entity and business key, from
     * the running instance (wf_execution) or the instance's history (wf_hiprocinst); empty when unknown.
     */
    public Map<String, Object> getParameterForYzjChatCmd(Long procInstId) {
        Map<String, Object> card = new HashMap<>();
        DynamicObject instance = Store.find("wf_execution", procInstId);
        instance = instance != null ? instance : Store.find("wf_hiprocinst", procInstId);
        if (instance != null) {
            card.put("title", instance.getString("subject") != null ? instance.getString("subject") : instance.getString("name"));
            card.put("content", instance.getString("billNo"));
            card.put("entityNumber", instance.getString("entityNumber"));
            card.put("businessKey", instance.getString("businessKey"));
        }
        return card;
    }

    /** The check of the task's sensitive fields, or null when the store holds none. */
    public SensitiveFieldInfo getSensitiveFieldInfo(String entityId, DynamicObject bill, String scene, String nodeType, Long taskId) {
        DynamicObjectCollection rows = Store.query("wf_sensitivefieldinfo", new QFilter[] {new QFilter("taskId", "=", taskId)});
        return rows.isEmpty() ? null : Store.toBean(rows.get(0), SensitiveFieldInfo.class);
    }

    /**
     * The message center's navigation items of the user by group (task, transfer, delegate, custom,
     * message): the store's wf_mcnavigation rows of that user or of every user (userid absent or 0).
     */
    public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long userId) {
        HashMap<String, List<TaskCenterNavigationEntity>> data = new HashMap<>();
        for (String group : new String[] {"task", "transfer", "delegate", "custom", "message"}) {
            data.put(group, new ArrayList<>());
        }
        for (DynamicObject row : Store.rows("wf_mcnavigation")) {
            long owner = row.getLong("userid");
            if ((owner == 0L || owner == userId) && data.containsKey(row.getString("group"))) {
                data.get(row.getString("group")).add(Store.toBean(row, TaskCenterNavigationEntity.class));
            }
        }
        return data;
    }

    // ---- task pages (kd.bos.workflow.engine.impl.cmd.task.TaskHandling) ----

    public kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext setUpTaskHandleContext(kd.bos.workflow.engine.impl.cmd.task.TashHandleParam param) {
        return kd.bos.workflow.engine.impl.cmd.task.TaskHandling.setUp(param);
    }

    /** The next nodes of the task's node for the decision (params auditType, auditNumber). */
    public List<Map<String, Object>> getNextUserTaskNode(kd.bos.workflow.bpmn.model.AuditTask node, TaskInfo task, Map<String, Object> params) {
        return kd.bos.workflow.engine.impl.cmd.task.TaskHandling.nextUserTaskNodes(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                node != null ? node.getId() : task.getTaskDefinitionKey(), params);
    }

    /** The next nodes of the task (a task to handle or a handled one) for the decision. */
    public List<Map<String, Object>> getNextUserTaskNode(kd.bos.workflow.bpmn.model.AuditTask node, String businessKey, Long taskId, Map<String, Object> params) {
        TaskInfo task = findTaskByIdAndType(taskId, "toHandle");
        task = task != null ? task : findTaskByIdAndType(taskId, "handled");
        if (task == null) {
            throw new WFEngineException(String.format("任务[%s]不存在。", taskId));
        }
        return getNextUserTaskNode(node, task, params);
    }

    /** Completes the task with the decision of the variables (saving the bill first when one is given). */
    public String updateBillAndComplete(Long taskId, DynamicObject bill, Map<String, Object> variables) {
        return kd.bos.workflow.engine.impl.cmd.task.TaskHandling.complete(taskId, bill, variables);
    }

    /** Transfers the task from the user to the transferee. */
    public void taskTransfer(Long taskId, Long transfereeId, ILocaleString opinion, Boolean subscribe, Long userId, boolean fromAdmin) {
        kd.bos.workflow.engine.impl.cmd.task.TaskHandling.transfer(taskId, transfereeId, opinion, subscribe, userId);
    }

    /** The current user answers the coordination of the task (attachments as {name, urlId}). */
    public void taskCoordinateReply(Long taskId, ILocaleString opinion,
            List<kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity> attachments, String signature) {
        List<Map<String, Object>> files = new ArrayList<>();
        for (kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity attachment : attachments) {
            Map<String, Object> file = new HashMap<>();
            file.put("name", attachment.getName() == null ? null : attachment.getName().getLocaleValue());
            file.put("urlId", attachment.getUrlId());
            files.add(file);
        }
        kd.bos.workflow.engine.impl.cmd.task.TaskHandling.coordinateReply(taskId, opinion, files, signature);
    }

    public String taskCoordinateWithdraw(Long taskId) {
        return kd.bos.workflow.engine.impl.cmd.task.TaskHandling.coordinateWithdraw(taskId);
    }

    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String procInstId) {
        return kd.bos.workflow.engine.impl.cmd.task.TaskHandling.feedbacks(procInstId);
    }

    public void saveFeedbackInfo(Map<String, Object> params) {
        kd.bos.workflow.engine.impl.cmd.task.TaskHandling.saveFeedback(params);
    }

    public void deleteFeedbackInfoById(String feedbackId) {
        kd.bos.workflow.engine.impl.cmd.task.TaskHandling.deleteFeedback(feedbackId);
    }

    /** The node of the instance's model (a task node), or null. */
    public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long procInstId, Long procDefId, String nodeId) {
        kd.bos.workflow.bpmn.model.BpmnModel model = new RepositoryService().getBpmnModel(procDefId, procInstId);
        Object node = model == null ? null : model.getFlowElement(nodeId);
        return node instanceof kd.bos.workflow.bpmn.model.Task ? (kd.bos.workflow.bpmn.model.Task) node : null;
    }

    /** The subject of the bill's running instance (wf_execution subject), or null. */
    public ILocaleString getSubjectValue(String businessKey, String entityNumber, Boolean isPC) {
        for (DynamicObject instance : Store.query("wf_execution", new QFilter[] {new QFilter("businessKey", "=", businessKey)})) {
            if (instance.get("subject") != null) {
                return instance.getLocaleString("subject");
            }
        }
        return null;
    }

    /** The execution of the task (its instance), or null. */
    public kd.bos.workflow.engine.delegate.VariableScope getTaskExecutionById(Long taskId) {
        TaskInfo task = findTaskByIdAndType(taskId, "toHandle");
        return task == null ? null : Store.toBean(Store.find("wf_execution", task.getProcessInstanceId()),
                kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity.class);
    }

    /** The user's information with the picture as avatar (see TaskUtils.getUserInfo); empty for an unknown user. */
    public Map<String, Object> getUserInfosByUserId(Long userId) {
        Map<String, Object> info = kd.bos.workflow.engine.task.TaskUtils.getUserInfo(userId);
        return info == null ? new HashMap<>() : info;
    }

    /** The address of the task's page in the task centre for that kind of link. */
    public String getUrlByType(Long taskId, String appType, String type) {
        return kd.bos.context.RequestContext.get().getClientFullContextPath() + "mobile.html?form=wf_msg_center&type=" + type + "&taskId=" + taskId;
    }

    /** The address of the task's approval page, as a chat card links it. */
    public String getWebPageUrlByTaskId(Long taskId, String clientType) {
        return kd.bos.context.RequestContext.get().getClientFullContextPath() + "index.html?formId=wf_msg_center&taskId=" + taskId
                + (clientType == null ? "" : "&client=" + clientType);
    }

    /**
     * How many persons take part in the parent task (its wf_task children's participants) and how many of them
     * already handled (its wf_hitaskinst children): {participant, approver}.
     */
    public Map<String, Integer> getSignParticipantAndApproverCount(Long parentTaskId) {
        QFilter[] children = {new QFilter("parentTaskId", "=", parentTaskId)};
        int approver = Store.query("wf_hitaskinst", children).size();
        int open = 0;
        for (DynamicObject task : Store.query("wf_task", children)) {
            open += kd.bos.workflow.engine.impl.cmd.task.TaskHandling.participants(task).size();
        }
        Map<String, Integer> counts = new HashMap<>();
        counts.put("approver", approver);
        counts.put("participant", approver + open);
        return counts;
    }

    /**
     * Whether a reject at the node must wait: the node lies in parallel branches (the model's fork structures) and
     * a task of the same branches of the instance was rejected already.
     */
    public boolean judgeForkTaskCanReject(Long procInstId, String nodeId) {
        kd.bos.workflow.bpmn.model.BpmnModel model = new RepositoryService().getBpmnModel(null, procInstId);
        Map<String, kd.bos.workflow.domain.model.NodeForkJoinModel> forks = model == null ? new HashMap<>() : model.getMainProcess().getForkJoinModels();
        if (forks.get(nodeId) == null) {
            return false;
        }
        for (DynamicObject task : Store.query("wf_hitaskinst", new QFilter[] {new QFilter("processInstanceId", "=", procInstId)})) {
            kd.bos.workflow.domain.model.NodeForkJoinModel fork = forks.get(task.getString("taskDefinitionKey"));
            if (fork != null && String.valueOf(fork.getForkStructure()).equals(String.valueOf(forks.get(nodeId).getForkStructure()))
                    && ("reject".equals(task.getString("auditType")) || "forceReject".equals(task.getString("auditType")))) {
                return true;
            }
        }
        return false;
    }
}
