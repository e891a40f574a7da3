/*
 * Cases run the opinion and deal pages of the approval flow through Runs, using the run files
 * approval-opinion, approval-opinion-reject, approval-deal and approval-deal-reject. Unlike the
 * patch-based tests, they edit the loaded JSON directly with JSONPath, remove or put calls. `at`
 * evaluates plain JSONPath against the whole result, `call` finds a named call in the store log,
 * and `approve` builds the single-submit run without config. Values are joined into one string,
 * and null stands for an absent path or call.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.host.Runs;

/**
 * The submit from the opinion page wf_approvalopiniondet_mob; next nodes, persons, transfer,
 * coordination reply and add-sign on the deal page wf_approvaldealpagemobile.
 */
public class ApprovalPluginNewSubmitTest {

    /** The values at the paths of the result (JSONPath without "$."), joined by blanks. */
    static String at(JSONObject result, String... paths) {
        StringBuilder values = new StringBuilder();
        for (String path : paths) {
            // Each path is prefixed with "$." only, so view data must be addressed as "view.…".
            values.append(values.length() == 0 ? "" : " ").append(JSONPath.eval(result, "$." + path));
        }
        return values.toString();
    }

    /** The arguments of the store log's first call of that name, or null. */
    static JSONArray call(JSONObject result, String name) {
        // Only the first entry with a matching call name counts. A null return lets a case assert
        // that, for example, updateBillAndComplete never ran.
        for (Object entry : result.getJSONArray("log")) {
            if (name.equals(((JSONObject) entry).getString("call"))) {
                return ((JSONObject) entry).getJSONArray("args");
            }
        }
        return null;
    }

    static String notes(JSONObject result, String kind) {
        return Runs.notes(result.getJSONObject("view"), kind);
    }

    /** The approve run with one submit, without the sensitive-field switch. */
    private static JSONObject approve() {
        JSONObject run = Runs.withEvents(Runs.load("approval-opinion"), "[{'type':'click','key':'mbaritemap_submit'}]");
        // Without config the sensitive-field dialog is skipped.
        // changedSensitiveFieldsPauseTheSubmitForTheirDialog puts the config back to exercise it.
        run.remove("config");
        return run;
    }

    private static String row(JSONObject result, String field) {
        return at(result, "model.entryentity_nextnode[0]." + field);
    }

    @Test
    public void submitCompletesTheLockedTaskWithTheComputedDecision() {
        JSONObject result = Runs.run("approval-opinion");
        // log[0] carries the lock key for task 9001, and log[9] the bill save.
        assertEquals("wf/taskcomplete/9001 save", at(result, "log[0].args[0]", "log[9].args[1]"));
        JSONArray complete = call(result, "updateBillAndComplete");
        // The args array is wrapped under "c" because `at` needs an object root.
        assertEquals("9001 approve Consent 同意，按预算执行。", at(new JSONObject().fluentPut("c", complete), "c[0]", "c[1].auditType",
                "c[1].auditNumber", "c[1].auditMessage.zh_CN"));
        assertEquals("approve UserTask3 1003 true", at(result, "changed.wf_hitaskinst[0].auditType", "changed.wf_task[0].taskDefinitionKey",
                "changed.wf_task[0].participants", "view.closed"));
        assertEquals("请按要求填写“审批意见”。|操作成功。", notes(result, "tip") + "|" + notes(result, "success"));
        JSONObject done = approve();
        // display false makes the task count as handled, so the submit only tips.
        done.getJSONObject("data").getJSONArray("wf_task").getJSONObject(0).put("display", false);
        assertEquals("该任务已被处理。", notes(Runs.run(done), "tip"));
        JSONObject locked = approve();
        // A dlock entry with the same key as the task lock makes the submit stop at the tip before
        // logging anything.
        locked.getJSONObject("data").put("dlock", JSONArray.parse("[{'id':'wf/taskcomplete/9001'}]"));
        result = Runs.run(locked);
        assertEquals("当前任务被锁定，可能在处理中，请稍后再试。 []", notes(result, "tip") + " " + at(result, "log"));
    }

    @Test
    public void nodesWithoutPersonsAskFirstOrStopTheSubmit() {
        assertEquals("提交节点参与人为空，是否确定提交？ isSubmitWhenNoNextPerson",
                at(Runs.run("approval-opinion-reject"), "view.confirms[0].text", "view.confirms[0].callbackId"));
        JSONObject mustHave = Runs.load("approval-opinion-reject");
        // Marking the node's participants mandatory turns the "submit with no persons?"
        // confirmation into a hard stop.
        JSONPath.set(mustHave, "$.params.getNextNodeMap.dataItems[0].isemptyparticipant", true);
        JSONObject result = Runs.run(mustHave);
        assertEquals("请为“[提交]”节点指定参与人，该节点的控制策略为“参与人不能为空”。 null", notes(result, "tip") + " " + call(result, "updateBillAndComplete"));
    }

    @Test
    public void theNodesValidateOperationChecksTheBillFirst() {
        assertEquals("audit showConfirm 本月预算已用完90%。", at(Runs.run("approval-opinion"), "log[1].args[1]",
                "view.clientActions[0].args.actions[0].a", "view.clientActions[0].args.actions[0].p[0].msg"));
        JSONObject failing = approve();
        // An Error-level operation result blocks completion. Adding a Warning below does not lift
        // it, since the Error row remains.
        JSONPath.set(failing, "$.data.bos_operationresult[0].level", "Error");
        JSONObject result = Runs.run(failing);
        assertEquals("本月预算已用完90%。  null", notes(result, "tip") + " " + call(result, "updateBillAndComplete"));
        failing.getJSONObject("data").getJSONArray("bos_operationresult").add(JSONObject.parse("{'entity':'er_bill','operation':'audit','message':'请核对。','level':'Warning'}"));
        result = Runs.run(failing);
        assertEquals("本月预算已用完90%。  null", notes(result, "tip") + " " + call(result, "updateBillAndComplete"));
    }

    @Test
    public void extensionsHearTheSubmitAddVariablesOrStopIt() {
        assertEquals("true passed", at(new JSONObject().fluentPut("c", call(Runs.run("approval-opinion"), "updateBillAndComplete")),
                "c[1].creditchecked", "c[1].creditcontrol"));
        JSONObject blocked = approve();
        JSONPath.set(blocked, "$.data.er_bill[0].creditblock", "超出信用额度。");
        JSONObject result = Runs.run(blocked);
        assertEquals("超出信用额度。 null", notes(result, "error") + " " + call(result, "updateBillAndComplete"));
    }

    @Test
    public void changedSensitiveFieldsPauseTheSubmitForTheirDialog() {
        JSONObject run = approve();
        // Restoring the original config re-enables the sensitive-field check, so the dialog opens
        // and the log stays empty.
        run.put("config", Runs.load("approval-opinion").get("config"));
        assertEquals("wf_sensitivfiledmobile WfSensitiveCallBackFlag []", at(Runs.run(run), "view.formsShown[0].formId",
                "view.formsShown[0].closeCallBack", "log"));
        // Without sensitive-field records, the submit proceeds to the audit operation.
        run.getJSONObject("data").remove("wf_sensitivefieldinfo");
        assertEquals("null audit", at(Runs.run(run), "view.formsShown", "log[1].args[1]"));
    }

    @Test
    public void decisionShowsTheNextNodesWithTheirPersonsOrTheDesignError() {
        JSONObject result = Runs.run(Runs.withEvents(Runs.load("approval-deal"), "[]"));
        // The decision's next-node info is cached as a JSON string, hence the second parse.
        JSONObject cached = JSONObject.parseObject(result.getJSONObject("view").getJSONObject("pageCache").getString("ConsentpcMode"));
        assertEquals("UserTask3 1003、_and_UserTask3_and_false", at(cached, "dataItems[0].nextNodeValue", "dataItems[0].nextDealPersonValue"));
        assertEquals("财务 王五、", row(result, "textfield_nextnode") + " " + row(result, "textfield_nextnodeperson"));
        JSONObject noRoute = Runs.withEvents(Runs.load("approval-deal"), "[]");
        // Removing elements[2] from the definition leaves UserTask2 with no next node, which the
        // expected design error names.
        JSONPath.remove(noRoute, "$.data.wf_processdefinition[0].elements[2]");
        assertEquals("节点[UserTask2]找不到下一个节点，请检查流程设计。", notes(Runs.run(noRoute), "error"));
    }

    @Test
    public void rejectOffersOnlyNodesTheInstancePassedOrAPlaceholder() {
        JSONObject result = Runs.run("approval-deal-reject");
        assertEquals("1 部门经理 1001、_and_UserTask2_and_false", at(result, "model.entryentity_nextnode.size()")
                + " " + row(result, "textfield_nextnode") + " " + row(result, "textfield_nextnodevalue"));
        JSONObject noHistory = Runs.load("approval-deal-reject");
        // Without activity history, no passed node can be offered, so the row holds the
        // placeholder text.
        noHistory.getJSONObject("data").remove("wf_hiactinst");
        assertEquals("请设置“可驳回节点”。", row(Runs.run(noHistory), "textfield_nextnode"));
    }

    @Test
    public void pickedPersonsReplaceTheNodesPersonsUnlessARequiredOneIsMissingAndRecallRestoresThem() {
        JSONObject changed = Runs.load("approval-deal");
        // Keeping only the first three events stops before the recall. The picked persons stay,
        // and btnrecall is visible; the full run restores the node's own person.
        changed.getJSONArray("events").subList(3, changed.getJSONArray("events").size()).clear();
        JSONObject result = Runs.run(changed);
        assertEquals("“王五”为必选人员，不可删除，请重新选择。", notes(result, "tip"));
        assertEquals("李四、王五、 1002、1003、_and_UserTask3_and_false true", row(result, "textfield_nextnodeperson") + " "
                + at(result, "model.entryentity_nextnode[0].textfield_nextnodevalue", "view.visible.btnrecall"));
        assertEquals("王五、 false", at(Runs.run("approval-deal"), "model.entryentity_nextnode[0].textfield_nextnodeperson", "view.visible.btnrecall"));
    }

    @Test
    public void transferAndCoordinationReplyReachTheEngineOrShowWhyNot() {
        JSONObject result = Runs.run("approval-deal");
        // The results list records one value per awaited step of the run file.
        assertEquals("[false,true,\"李四\",null]", result.getJSONArray("results").toJSONString());
        assertEquals("[9001,1002,\"请李四处理\",true,1001] [9001,\"已核对发票\",[],null]", call(result, "taskTransfer") + " " + call(result, "taskCoordinateReply"));
        assertEquals("1002 true", at(result, "changed.wf_task[0].participants", "changed.wf_approvalrecorditem[0].replied"));
        assertEquals("“王五”为必选人员，不可删除，请重新选择。当前任务不存在，可能已被处理。|所选人员已是任务的参与人，不能转交。",
                notes(result, "tip") + "|" + notes(result, "error"));
    }

    @Test
    public void addSignOpensTheMobileAddSignPageUnlessTheTaskIsSuspended() {
        assertEquals("wf_addsignmobile Floating showAddSignPageCallBack 9001", at(Runs.run("approval-deal"), "view.formsShown[1].formId",
                "view.formsShown[1].showType", "view.formsShown[1].closeCallBack", "view.formsShown[1].customParams.taskid"));
        JSONObject suspended = Runs.withEvents(Runs.load("approval-deal"), "[{'type':'itemClick','key':'btnaddsign'}]");
        // Here suspensionState is the number 2; the mobile test uses the string '2'.
        JSONPath.set(suspended, "$.data.wf_task[0].suspensionState", 2);
        JSONObject result = Runs.run(suspended);
        assertEquals("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。 null", notes(result, "error") + " " + at(result, "view.formsShown"));
    }
}
