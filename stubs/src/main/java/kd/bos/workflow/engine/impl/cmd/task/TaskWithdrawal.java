// Stand-in for the workflow engine: withdrawing a handled task or a started process, and the persons a
// reminder (催办) reaches. Rows (see TaskHandling):
// - a handled task (wf_hitaskinst) comes back to its handler's to-do list as a wf_task row (participants: the
//   handler), the tasks that its completion opened at other nodes of the instance go, and the instance
//   (wf_execution currentActivityId) is at the node again; an ended instance cannot be withdrawn;
// - a started process withdrawn by its starter loses its tasks and its running row; its history
//   (wf_hiprocinst) gets the end time and deleteReason "withdraw";
// - a reminder reaches the participants of the instance's open tasks, one entry per person by user id
//   (returnDataUserId, returnDataUserName, avatar, taskId), with allUserIdList, allUserName, procInstId,
//   validUserName, displayTask and a message, which is not empty when no task is open.
package kd.bos.workflow.engine.impl.cmd.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class TaskWithdrawal {
    private static final String[] HANDLING = {"assigneeId", "endtime", "auditType", "auditNumber", "auditName", "auditMessage", "terminal"};

    private TaskWithdrawal() {
    }

    private static QFilter eq(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    /** Withdraws the handled task (taskId), or the started process (executionId, without a task). */
    public static void withdraw(Long taskId, Long executionId) {
        if (taskId == null) {
            Store.delete("wf_task", new QFilter[] {eq("processInstanceId", executionId)});
            Store.delete("wf_execution", new QFilter[] {eq("id", executionId)});
            DynamicObject history = Store.find("wf_hiprocinst", executionId);
            if (history != null) {
                history.set("endTime", new Timestamp(System.currentTimeMillis()));
                history.set("deleteReason", "withdraw");
                Store.save("wf_hiprocinst", history);
            }
            return;
        }
        DynamicObject handled = Store.find("wf_hitaskinst", taskId);
        DynamicObject instance = handled == null ? null : Store.find("wf_execution", handled.get("processInstanceId"));
        if (instance == null || instance.get("state") != null) {
            throw new KDException(new ErrorCode("bos.wf.withdraw", ResManager.loadKDString("流程已结束或任务不存在，不能撤回。", "TaskWithdrawal_1", "bos-wf-engine")));
        }
        String nodeId = handled.getString("taskDefinitionKey");
        for (DynamicObject open : Store.query("wf_task", new QFilter[] {eq("processInstanceId", instance.getPkValue())})) {
            if (!nodeId.equals(open.getString("taskDefinitionKey"))) {
                Store.delete("wf_task", new QFilter[] {eq("id", open.getPkValue())});
            }
        }
        DynamicObject task = new DynamicObject(new HashMap<>(handled.getValues()));
        task.set("participants", String.valueOf(handled.get("assigneeId")));
        for (String field : HANDLING) {
            task.getValues().remove(field);
        }
        Store.delete("wf_hitaskinst", new QFilter[] {eq("id", taskId)});
        Store.save("wf_task", task);
        instance.set("currentActivityId", nodeId);
        Store.save("wf_execution", instance);
    }

    /** Whom a reminder of the instance reaches (a "query" of taskReminders). */
    public static Map<String, Object> reminderInfo(Long procInstId) {
        Map<String, Object> info = new LinkedHashMap<>();
        List<String> userIds = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (DynamicObject task : Store.query("wf_task", new QFilter[] {eq("processInstanceId", procInstId)})) {
            for (String userId : TaskHandling.participants(task)) {
                DynamicObject user = Store.find("bos_user", userId);
                String name = user == null ? userId : user.getString("name");
                Map<String, Object> person = new LinkedHashMap<>();
                person.put("returnDataUserId", userId);
                person.put("returnDataUserName", name);
                person.put("avatar", user == null ? null : user.getString("picturefield"));
                person.put("taskId", task.getPkValue());
                info.put(userId, person);
                userIds.add(userId);
                names.add(name);
            }
        }
        info.put("allUserIdList", userIds);
        info.put("allUserName", String.join(",", names));
        info.put("procInstId", procInstId);
        info.put("validUserName", String.join(",", names));
        info.put("displayTask", !userIds.isEmpty());
        info.put("message", userIds.isEmpty() ? ResManager.loadKDString("流程没有待处理的任务，无需催办。", "TaskWithdrawal_2", "bos-wf-engine") : "");
        return info;
    }
}
