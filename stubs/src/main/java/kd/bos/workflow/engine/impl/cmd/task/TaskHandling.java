// Stand-in for the workflow engine: how tasks are opened, routed and handled, on the store's rows (the task
// service hands its calls here). Rows:
// - wf_task (tasks to handle): id, processInstanceId, processDefinitionId, executionId, taskDefinitionKey
//   (the node), name, category (node type), entityNumber, businessKey, billNo, subject, entityName, startName,
//   starterId, participants (comma-joined user ids), formKey / mobileFormKey (default: the entity number, and
//   the entity number + "_mob"), parentTaskId, suspensionState, delegate, forceReject, control, createDate;
// - wf_hitaskinst (handled tasks): a wf_task row's values plus assigneeId, endtime, auditType, auditNumber,
//   auditName, auditMessage (text) and terminal (a withdrawn one goes back to wf_task);
// - wf_execution (running instances): id, processDefinitionId, businessKey, starterId, subject,
//   currentActivityId, variables ({name: value}); wf_hiprocinst: the instance in history (endTime, deleteReason
//   "withdraw" once revoked, "terminate end event" after a terminate); a reminder reaches the participants of
//   the instance's open tasks;
// - wf_approvalrecorditem with a parentTaskId: a coordination (加签) of that task for userId (inviterId asked;
//   message, replied, time, signature, attachments once answered);
// - wf_taskhandlelog: transfers (taskId, type "transfer", ownerId, assigneeid, opinion, createDate);
// - wf_feedback: additional notes of an instance (processInstanceId, businessKey, feedbackmsg, creatorid,
//   createdate).
// The next nodes of a node follow the model's sequence flows (through gateways) to the next user tasks,
// sub-processes, automatic nodes or end events; a user task's participants are its participant.userIds. A
// reject goes back to a user task the instance passed, to the persons who handled it there.
package kd.bos.workflow.engine.impl.cmd.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;

public final class TaskHandling {
    private static final String TASK = "wf_task";
    private static final String HISTORY = "wf_hitaskinst";
    private static final String COORDINATION = "wf_approvalrecorditem";

    private TaskHandling() {
    }

    private static long currentUser() {
        return RequestContext.get().getCurrUserId();
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static QFilter eq(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    private static List<String> ids(String commaJoined) {
        return commaJoined == null || commaJoined.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(commaJoined.split(",")));
    }

    /** The task's participants (user ids as text). */
    public static List<String> participants(DynamicObject task) {
        return ids(task.getString("participants"));
    }

    /** The coordination rows of the task, of every coordinator or of one. */
    public static List<DynamicObject> coordinations(Object taskId, Object userId) {
        QFilter filter = eq("parentTaskId", taskId);
        if (userId != null) {
            filter = filter.and(eq("userId", userId));
        }
        return Store.query(COORDINATION, new QFilter[] {filter});
    }

    // ---- opening a task page ----

    /** The context of the task the page asks for (see TashHandleParam). */
    public static TaskHandleContext setUp(TashHandleParam param) {
        TaskHandleContext context = new TaskHandleContext();
        context.setOnlyView(param.getOnlyView());
        context.setBillView(Boolean.TRUE.equals(param.getOnlyView()));
        context.setPcShow(param.getPCShow());
        context.setShowByURL(Boolean.parseBoolean(String.valueOf(param.getCustomParams().get("showByURL"))));
        context.setTaskId(param.getTaskId());
        DynamicObject row = findTask(param);
        if (row == null) {
            context.setTaskExist(Boolean.FALSE);
            context.setTaskNotExistReason("taskNotExistReason_notExist");
            return context;
        }
        boolean history = Store.find(TASK, row.getPkValue()) == null;
        if (Boolean.parseBoolean(String.valueOf(param.getCustomParams().get("checkRight"))) && !takesPart(row, currentUser())) {
            context.setTaskExist(Boolean.FALSE);
            context.setTaskNotExistReason("taskNotExistReason_checkRight");
            return context;
        }
        TaskEntityImpl task = history ? Store.toBean(row, HistoricTaskInstanceEntityImpl.class) : Store.toBean(row, TaskEntityImpl.class);
        // The engine always names the bill's entity and gives a subject, even an empty one.
        if (task.getEntityName() == null) {
            task.setEntityName(LocaleString.fromMap(WfUtils.getEntityNameProperty(task.getEntityNumber(), null)));
        }
        if (task.getSubject() == null) {
            task.setSubject(new LocaleString(""));
        }
        context.setTask(task);
        context.setTaskId(row.getLong("id"));
        context.setFromHistory(history);
        context.setType(param.getType() == null || param.getType().isEmpty() ? (history ? "handled" : "toHandle") : param.getType());
        BpmnModel model = new RepositoryService().getBpmnModel(row.getLong("processDefinitionId"), row.getLong("processInstanceId"));
        FlowElement element = model == null ? null : model.getFlowElement(row.getString("taskDefinitionKey"));
        context.setFlowElement(element instanceof UserTask ? (UserTask) element : null);
        String entityNumber = row.getString("entityNumber");
        context.setBillExist(Boolean.TRUE.equals(param.getBillExist()) || Store.find(entityNumber, row.get("businessKey")) != null);
        context.setDelegate(row.getBoolean("delegate"));
        context.setForceRejectTask(row.getBoolean("forceReject"));
        context.setTaskCoordinate(!coordinations(row.getPkValue(), currentUser()).isEmpty());
        context.setFormKey(row.getString("formKey") != null ? row.getString("formKey") : entityNumber);
        context.setMobileFormKey(row.getString("mobileFormKey") != null ? row.getString("mobileFormKey") : entityNumber + "_mob");
        context.setVaraibles(variables(row.get("processInstanceId"), (String) param.getCustomParams().get("procVariableNames")));
        return context;
    }

    /**
     * The row of the task asked for: a task to handle or a handled one (the tab's kind first); a bill's task of
     * the current user; for an id that is no task, the task of that process instance (of the user's application,
     * the one the user handled).
     */
    private static DynamicObject findTask(TashHandleParam param) {
        Long taskId = param.getTaskId();
        if (taskId == null && param.getBusinessKey() != null) {
            for (DynamicObject task : Store.query(TASK, new QFilter[] {eq("businessKey", param.getBusinessKey())})) {
                if (participants(task).contains(String.valueOf(currentUser()))) {
                    return task;
                }
            }
            return null;
        }
        if (taskId == null) {
            return null;
        }
        boolean handledFirst = param.getType() != null && !param.getType().isEmpty() && !"toHandle".equals(param.getType());
        DynamicObject row = Store.find(handledFirst ? HISTORY : TASK, taskId);
        row = row != null ? row : Store.find(handledFirst ? TASK : HISTORY, taskId);
        if (row == null) {
            // The user's application: the task of the instance that the user handled (e.g. submitted).
            List<DynamicObject> tasks = "toApply".equals(param.getType())
                    ? Store.query(HISTORY, new QFilter[] {eq("processInstanceId", taskId), eq("assigneeId", currentUser())}) : new ArrayList<>();
            tasks = tasks.isEmpty() ? Store.query(TASK, new QFilter[] {eq("processInstanceId", taskId)}) : tasks;
            tasks = tasks.isEmpty() ? Store.query(HISTORY, new QFilter[] {eq("processInstanceId", taskId)}) : tasks;
            row = tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
        }
        return row;
    }

    /** Whether the user takes part in the task: participant, handler, starter or coordinator. */
    private static boolean takesPart(DynamicObject task, long userId) {
        return participants(task).contains(String.valueOf(userId)) || task.getLong("assigneeId") == userId
                || task.getLong("starterId") == userId || !coordinations(task.getPkValue(), userId).isEmpty();
    }

    /** The named variables of the instance (names comma-joined); null without names. */
    private static Map<String, Object> variables(Object procInstId, String names) {
        if (names == null || names.isEmpty()) {
            return null;
        }
        DynamicObject instance = Store.find("wf_execution", procInstId);
        Object values = instance == null ? null : instance.get("variables");
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : names.split(",")) {
            if (values instanceof Map && ((Map<?, ?>) values).containsKey(name)) {
                result.put(name, ((Map<?, ?>) values).get(name));
            }
        }
        return result;
    }

    // ---- next nodes ----

    /**
     * The nodes a decision of that audit type leads to from the node: maps with nextNode (the element) and users
     * (bos_user rows); a reject without a passed node gives one map of type "notFindNode" with the reason;
     * terminate gives none. An approve without a route from the node is an error of the process design.
     */
    public static List<Map<String, Object>> nextUserTaskNodes(Long procDefId, Long procInstId, String nodeId, Map<String, Object> params) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        BpmnModel model = new RepositoryService().getBpmnModel(procDefId, procInstId);
        String auditType = params == null ? null : (String) params.get("auditType");
        if (model == null || "terminate".equals(auditType)) {
            return nodes;
        }
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            for (String passed : passedNodes(procInstId, nodeId)) {
                FlowElement element = model.getFlowElement(passed);
                if (element instanceof UserTask) {
                    nodes.add(node(element, users(handlers(procInstId, passed))));
                }
            }
            if (nodes.isEmpty()) {
                Map<String, Object> none = new HashMap<>();
                none.put("type", "notFindNode");
                none.put("reason", ResManager.loadKDString("没有可驳回的节点。", "TaskHandling_1", "bos-wf-engine"));
                nodes.add(none);
            }
            return nodes;
        }
        List<FlowElement> next = next(model, nodeId);
        if (next.isEmpty()) {
            throw new KDException(WFErrorCode.getNextNodeErrorProcessDesigenEr(), nodeId);
        }
        for (FlowElement element : next) {
            nodes.add(node(element, users(element instanceof UserTask && ((UserTask) element).getParticipant() != null
                    ? ((UserTask) element).getParticipant().getUserIds() : null)));
        }
        return nodes;
    }

    private static Map<String, Object> node(FlowElement element, DynamicObjectCollection users) {
        Map<String, Object> node = new HashMap<>();
        node.put("nextNode", element);
        node.put("nextNodeId", element.getId());
        node.put("users", users);
        return node;
    }

    /** The nodes the sequence flows from the node lead to, passing through gateways and other plain elements. */
    private static List<FlowElement> next(BpmnModel model, String nodeId) {
        List<FlowElement> result = new ArrayList<>();
        collect(model, nodeId, result, new LinkedHashSet<>());
        return result;
    }

    private static void collect(BpmnModel model, String nodeId, List<FlowElement> result, Set<String> seen) {
        if (!seen.add(nodeId)) {
            return;
        }
        for (FlowElement element : model.getMainProcess().getFlowElements()) {
            if (element instanceof SequenceFlow && nodeId.equals(((SequenceFlow) element).getSourceRef())) {
                FlowElement target = model.getFlowElement(((SequenceFlow) element).getTargetRef());
                if (target instanceof Task || target instanceof EndEvent || target instanceof CallActivity) {
                    if (!result.contains(target)) {
                        result.add(target);
                    }
                } else if (target != null) {
                    collect(model, target.getId(), result, seen);
                }
            }
        }
    }

    /** The user tasks the instance passed before (handled tasks), in order, without the node itself. */
    private static List<String> passedNodes(Long procInstId, String nodeId) {
        Set<String> nodes = new LinkedHashSet<>();
        for (DynamicObject task : Store.query(HISTORY, new QFilter[] {eq("processInstanceId", procInstId)})) {
            if (task.getString("taskDefinitionKey") != null && !task.getString("taskDefinitionKey").equals(nodeId)) {
                nodes.add(task.getString("taskDefinitionKey"));
            }
        }
        return new ArrayList<>(nodes);
    }

    /** Who handled the node of the instance. */
    private static List<Long> handlers(Object procInstId, String nodeId) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject task : Store.query(HISTORY, new QFilter[] {eq("processInstanceId", procInstId), eq("taskDefinitionKey", nodeId)})) {
            if (task.get("assigneeId") != null) {
                users.add(task.getLong("assigneeId"));
            }
        }
        return new ArrayList<>(users);
    }

    /** The users' bos_user rows (a row with the id alone for an unknown user). */
    private static DynamicObjectCollection users(List<?> userIds) {
        DynamicObjectCollection users = new DynamicObjectCollection();
        for (Object id : userIds == null ? new ArrayList<>() : userIds) {
            DynamicObject user = Store.find("bos_user", id);
            if (user == null) {
                user = new DynamicObject();
                user.set("id", id);
            }
            users.add(user);
        }
        return users;
    }

    // ---- handling ----

    /**
     * Completes the task with the decision of the variables: it leaves the to-do list for the history. An approve
     * passes the node once no other task of it is open: the next user tasks get tasks (for the persons chosen in
     * nextnodedealperson, else the node's participants) and an end event ends the instance. A reject sends the
     * instance back to nextNodeId, to the persons who handled it there; a terminate ends the instance as abandoned.
     */
    public static String complete(Long taskId, DynamicObject bill, Map<String, Object> variables) {
        return complete(taskId, bill, variables, "updateBillAndComplete", variables);
    }

    /**
     * Completes the task of a user (bill) node once its bill operation ran, as an approve; the handled task keeps
     * the business key of the bill that the operation saved, when one is given.
     */
    public static void completeUserTask(Long taskId, String businessKey) {
        DynamicObject task = Store.find(TASK, taskId);
        if (task != null && businessKey != null && !businessKey.isEmpty()) {
            task.set("businessKey", businessKey);
            Store.save(TASK, task);
        }
        complete(taskId, null, null, "completeUserTaskById", businessKey);
    }

    @SuppressWarnings("unchecked")
    private static String complete(Long taskId, DynamicObject bill, Map<String, Object> variables, String call, Object logged) {
        DynamicObject task = Store.find(TASK, taskId);
        if (task == null) {
            throw new WFObjectNotFoundException(WFErrorCode.objectNotFound(), "任务", taskId);
        }
        Store.log(call, taskId, logged);
        if (bill != null) {
            Store.save(task.getString("entityNumber"), bill);
        }
        Map<String, Object> vars = variables == null ? new HashMap<>() : variables;
        String auditType = (String) vars.get("auditType");
        toHistory(task, vars);
        Object procInstId = task.get("processInstanceId");
        String nodeId = task.getString("taskDefinitionKey");
        List<DynamicObject> open = Store.query(TASK, new QFilter[] {eq("processInstanceId", procInstId)});
        if ("terminate".equals(auditType)) {
            Store.delete(TASK, new QFilter[] {eq("processInstanceId", procInstId)});
            endInstance(procInstId, "abandoned");
            // The instance ended at a terminate end event, which its history tells.
            DynamicObject history = Store.find("wf_hiprocinst", procInstId);
            if (history != null) {
                history.set("deleteReason", "terminate end event");
                Store.save("wf_hiprocinst", history);
            }
        } else if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            String target = (String) vars.get("nextNodeId");
            Store.delete(TASK, new QFilter[] {eq("processInstanceId", procInstId), eq("taskDefinitionKey", nodeId)});
            BpmnModel model = new RepositoryService().getBpmnModel(task.getLong("processDefinitionId"), task.getLong("processInstanceId"));
            FlowElement element = model == null || target == null ? null : model.getFlowElement(target);
            if (element != null) {
                createTask(task, element, handlers(procInstId, target));
            }
        } else if (open.stream().noneMatch(t -> nodeId != null && nodeId.equals(t.getString("taskDefinitionKey")))) {
            Map<String, List<String>> chosen = new HashMap<>();
            Object dealPersons = vars.get("nextnodedealperson");
            if (dealPersons instanceof String && !((String) dealPersons).isEmpty()) {
                for (Map<String, Object> chosenNode : (List<Map<String, Object>>) (List<?>) JSON.parseArray((String) dealPersons)) {
                    chosen.put(String.valueOf(chosenNode.get("nodeId")), ids(String.valueOf(chosenNode.get("userIds"))));
                }
            }
            BpmnModel model = new RepositoryService().getBpmnModel(task.getLong("processDefinitionId"), task.getLong("processInstanceId"));
            for (FlowElement next : model == null ? new ArrayList<FlowElement>() : next(model, nodeId)) {
                if (next instanceof EndEvent) {
                    endInstance(procInstId, null);
                } else if (next instanceof UserTask) {
                    List<?> users = chosen.containsKey(next.getId()) ? chosen.get(next.getId())
                            : ((UserTask) next).getParticipant() == null ? null : ((UserTask) next).getParticipant().getUserIds();
                    createTask(task, next, users);
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        return JSON.toJSONString(result);
    }

    /** The task leaves the to-do list: its row moves to the history, handled by the current user. */
    private static void toHistory(DynamicObject task, Map<String, Object> vars) {
        DynamicObject handled = new DynamicObject(new HashMap<>(task.getValues()));
        handled.set("assigneeId", currentUser());
        handled.set("endtime", now());
        handled.set("auditType", vars.get("auditType"));
        handled.set("auditNumber", vars.get("auditNumber"));
        handled.set("auditName", vars.get("auditName"));
        Object message = vars.get("auditMessage");
        handled.set("auditMessage", message instanceof ILocaleString ? ((ILocaleString) message).getLocaleValue() : message);
        handled.set("terminal", vars.get("terminal"));
        Store.delete(TASK, new QFilter[] {eq("id", task.getPkValue())});
        Store.save(HISTORY, handled);
    }

    /** A new task of the instance at the node, for the users. */
    private static void createTask(DynamicObject from, FlowElement node, List<?> users) {
        DynamicObject task = new DynamicObject();
        for (String field : new String[] {"processInstanceId", "processDefinitionId", "executionId", "entityNumber", "businessKey",
            "billNo", "subject", "entityName", "startName", "starterId", "formKey", "mobileFormKey"}) {
            if (from.get(field) != null) {
                task.set(field, from.get(field));
            }
        }
        task.set("id", Store.newId());
        task.set("taskDefinitionKey", node.getId());
        task.set("name", node.getName());
        task.set("category", node.getType());
        List<String> ids = new ArrayList<>();
        for (Object user : users == null ? new ArrayList<>() : users) {
            ids.add(String.valueOf(user));
        }
        task.set("participants", String.join(",", ids));
        task.set("createDate", now());
        Store.save(TASK, task);
        DynamicObject instance = Store.find("wf_execution", from.get("processInstanceId"));
        if (instance != null) {
            instance.set("currentActivityId", node.getId());
            Store.save("wf_execution", instance);
        }
    }

    /** The instance ends: its running row goes, its history gets the end time (and the state, if any). */
    private static void endInstance(Object procInstId, String state) {
        DynamicObject instance = Store.find("wf_execution", procInstId);
        if (instance != null && state != null) {
            instance.set("state", state);
            Store.save("wf_execution", instance);
        } else if (instance != null) {
            Store.delete("wf_execution", new QFilter[] {eq("id", procInstId)});
        }
        DynamicObject history = Store.find("wf_hiprocinst", procInstId);
        if (history != null) {
            history.set("endTime", now());
            Store.save("wf_hiprocinst", history);
        }
    }

    /**
     * Takes back what the user did: a handled task returns to its handler's to-do list (its row leaves the
     * history, the tasks of the instance's other nodes go, the instance is at the task's node again); with the
     * execution alone, the started process is revoked (its tasks go, the running instance ends with the delete
     * reason "withdraw"). An ended or unknown instance can be neither withdrawn nor revoked.
     */
    public static void withdraw(Long taskId, Long executionId) {
        DynamicObject handled = taskId == null ? null : Store.find(HISTORY, taskId);
        DynamicObject running = handled != null ? Store.find("wf_execution", handled.get("processInstanceId"))
                : taskId == null && executionId != null ? Store.find("wf_execution", executionId) : null;
        if ((taskId != null || executionId != null) && (running == null || running.get("state") != null)) {
            throw new KDException(new ErrorCode("bos.wf.withdraw", ResManager.loadKDString("流程已结束或任务不存在，不能撤回。", "TaskHandling_withdraw", "bos-wf-engine")));
        }
        if (handled != null) {
            Object procInstId = handled.get("processInstanceId");
            for (DynamicObject open : Store.query(TASK, new QFilter[] {eq("processInstanceId", procInstId)})) {
                if (!java.util.Objects.equals(open.get("taskDefinitionKey"), handled.get("taskDefinitionKey"))) {
                    Store.delete(TASK, new QFilter[] {eq("id", open.getPkValue())});
                }
            }
            DynamicObject task = new DynamicObject(new HashMap<>(handled.getValues()));
            for (String field : new String[] {"assigneeId", "endtime", "auditType", "auditNumber", "auditName", "auditMessage", "terminal"}) {
                task.getValues().remove(field);
            }
            task.set("participants", String.valueOf(handled.get("assigneeId")));
            Store.delete(HISTORY, new QFilter[] {eq("id", taskId)});
            Store.save(TASK, task);
            DynamicObject instance = Store.find("wf_execution", procInstId);
            if (instance != null) {
                instance.set("currentActivityId", handled.getString("taskDefinitionKey"));
                Store.save("wf_execution", instance);
            }
        } else if (taskId == null && executionId != null) {
            Store.delete(TASK, new QFilter[] {eq("processInstanceId", executionId)});
            Store.delete("wf_execution", new QFilter[] {eq("id", executionId)});
            DynamicObject history = Store.find("wf_hiprocinst", executionId);
            if (history != null) {
                history.set("endTime", now());
                history.set("deleteReason", "withdraw");
                Store.save("wf_hiprocinst", history);
            }
        }
    }

    /**
     * Whom a reminder of the instance reaches: per user id the participants of its open tasks (returnDataUserId,
     * returnDataUserName, avatar, taskId), with allUserIdList, allUserName, validUserName, displayTask and
     * procInstId; message tells why there is nobody to remind.
     */
    public static Map<String, Object> reminders(Long executionId) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> userIds = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (DynamicObject task : Store.query(TASK, new QFilter[] {eq("processInstanceId", executionId)})) {
            for (String userId : participants(task)) {
                if (result.containsKey(userId)) {
                    continue;
                }
                DynamicObject user = Store.find("bos_user", userId);
                Map<String, Object> person = new HashMap<>();
                person.put("returnDataUserId", userId);
                person.put("returnDataUserName", user == null ? userId : user.getString("name"));
                person.put("avatar", user == null ? null : user.getString("picturefield"));
                person.put("taskId", task.getPkValue());
                result.put(userId, person);
                userIds.add(Long.valueOf(userId));
                names.add((String) person.get("returnDataUserName"));
            }
        }
        result.put("message", userIds.isEmpty() ? ResManager.loadKDString("流程没有待处理的任务，无需催办。", "TaskHandling_6", "bos-wf-engine") : "");
        result.put("allUserIdList", userIds);
        result.put("allUserName", String.join(",", names));
        result.put("validUserName", String.join(",", names));
        result.put("displayTask", !userIds.isEmpty());
        result.put("procInstId", executionId);
        return result;
    }

    /** The task passes from the user to the transferee (its participant instead), with a transfer log row. */
    public static void transfer(Long taskId, Long transfereeId, ILocaleString opinion, Boolean subscribe, Long userId) {
        Store.log("taskTransfer", taskId, transfereeId, opinion == null ? null : opinion.getLocaleValue(), subscribe, userId);
        DynamicObject task = Store.find(TASK, taskId);
        if (task == null) {
            throw new WFEngineException(ResManager.loadKDString("任务不存在，可能已被处理。", "TaskHandling_2", "bos-wf-engine"));
        }
        List<String> participants = participants(task);
        if (participants.contains(String.valueOf(transfereeId))) {
            throw new WFEngineException(ResManager.loadKDString("所选人员已是任务的参与人，不能转交。", "TaskHandling_3", "bos-wf-engine"));
        }
        participants.remove(String.valueOf(userId));
        participants.add(String.valueOf(transfereeId));
        task.set("participants", String.join(",", participants));
        Store.save(TASK, task);
        DynamicObject log = new DynamicObject();
        log.set("taskId", taskId);
        log.set("type", "transfer");
        log.set("ownerId", userId);
        log.set("assigneeid", transfereeId);
        log.set("opinion", opinion == null ? null : opinion.getLocaleValue());
        log.set("subscribe", subscribe);
        log.set("createDate", now());
        Store.save("wf_taskhandlelog", log);
    }

    /** The current user answers the coordination of the task: opinion, attachments and signature. */
    public static void coordinateReply(Long taskId, ILocaleString opinion, List<Map<String, Object>> attachments, String signature) {
        Store.log("taskCoordinateReply", taskId, opinion == null ? null : opinion.getLocaleValue(), attachments, signature);
        List<DynamicObject> rows = coordinations(taskId, currentUser());
        if (rows.isEmpty()) {
            throw new WFEngineException(ResManager.loadKDString("您不是该任务的协办人，不能处理。", "TaskHandling_4", "bos-wf-engine"));
        }
        DynamicObject row = rows.get(0);
        row.set("message", opinion == null ? null : opinion.getLocaleValue());
        row.set("signature", signature);
        row.set("attachments", attachments);
        row.set("replied", Boolean.TRUE);
        row.set("time", now());
        Store.save(COORDINATION, row);
    }

    /** The current user takes back the answer of the coordination; gives the success text. */
    public static String coordinateWithdraw(Long taskId) {
        Store.log("taskCoordinateWithdraw", taskId);
        for (DynamicObject row : coordinations(taskId, currentUser())) {
            row.set("message", null);
            row.set("replied", Boolean.FALSE);
            row.set("time", null);
            Store.save(COORDINATION, row);
        }
        return ResManager.loadKDString("撤回成功。", "TaskHandling_5", "bos-wf-engine");
    }

    // ---- additional notes ----

    /** The notes of the instance with the creator's name and picture, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> feedbacks(Object procInstId) {
        List<Map<String, Object>> notes = new ArrayList<>();
        for (DynamicObject row : Store.query("wf_feedback", new QFilter[] {eq("processInstanceId", procInstId)})) {
            Map<String, Object> note = new HashMap<>(row.getValues());
            Object message = row.get("feedbackmsg");
            note.put("feedbackmsg", message instanceof Map ? LocaleString.fromMap((Map<String, String>) (Map<?, ?>) message) : new LocaleString(String.valueOf(message)));
            DynamicObject user = Store.find("bos_user", row.get("creatorid"));
            note.put("username", user == null ? null : user.getString("name"));
            note.put("avatar", user == null ? null : user.getString("picturefield"));
            notes.add(note);
        }
        return notes;
    }

    /** A new note of the current user: businesskey, processInstanceId, feedbackMsg. */
    public static void saveFeedback(Map<String, Object> params) {
        Object message = params.get("feedbackMsg");
        Store.log("saveFeedbackInfo", params.get("businesskey"), params.get("processInstanceId"),
                message instanceof ILocaleString ? ((ILocaleString) message).getLocaleValue() : message);
        DynamicObject row = new DynamicObject();
        row.set("processInstanceId", params.get("processInstanceId"));
        row.set("businessKey", params.get("businesskey"));
        row.set("feedbackmsg", message instanceof ILocaleString ? new HashMap<>((ILocaleString) message) : message);
        row.set("creatorid", currentUser());
        row.set("createdate", now());
        Store.save("wf_feedback", row);
    }

    public static void deleteFeedback(String id) {
        Store.log("deleteFeedbackInfoById", id);
        Store.delete("wf_feedback", new QFilter[] {eq("id", id)});
    }
}
