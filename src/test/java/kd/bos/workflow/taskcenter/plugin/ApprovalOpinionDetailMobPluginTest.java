/*
 * Checks the mobile opinion page by running one of three run files, for approve, reject and
 * terminate, either with its own events or with none. Tests that need a variant load the file as
 * JSON, edit it through JSONPath or plain map access, and only then run it, so event indices refer
 * to the file's own event list. Helpers shared with the submit test read paths, return the
 * arguments of a logged call (null when the call never happened) and collect notifications by
 * kind.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.taskcenter.plugin.ApprovalPluginNewSubmitTest.at;
import static kd.bos.workflow.taskcenter.plugin.ApprovalPluginNewSubmitTest.call;
import static kd.bos.workflow.taskcenter.plugin.ApprovalPluginNewSubmitTest.notes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.host.Runs;

/**
 * The mobile opinion page wf_approvalopiniondet_mob.
 */
public class ApprovalOpinionDetailMobPluginTest {

    /**
     * Replaces the file's events with an empty list so only the opening of the page runs.
     */
    private static JSONObject opened(String run) {
        return Runs.run(Runs.withEvents(Runs.load(run), "[]"));
    }

    @Test
    public void openingCopiesTheParamsAndPreparesTheDecisionsPanels() {
        // Opening copies the task id and bill page id into the page cache and prefills the
        // opinion; for approve the attachment panel shows and the back-to-node panel does not.
        JSONObject result = opened("approval-opinion");
        assertEquals("9001 billpage 同意。 true false", at(result, "view.pageCache.taskid", "view.pageCache.billPageId",
                "model.textareafield_msg.zh_CN", "view.visible.flexpanel_procattach", "view.visible.backtonodepanel"));
        // For a reject the cached current row names the node to go back to, and the back-to-node
        // panel appears.
        result = opened("approval-opinion-reject");
        assertTrue(at(result, "view.pageCache.Reject_currentrow").contains("\"nextNodeValue\":\"UserTask1\""));
        assertEquals("true", at(result, "view.visible.backtonodepanel"));
        // Terminate shows neither panel.
        assertEquals("false false", at(opened("approval-opinion-terminate"), "view.visible.flexpanel_procattach", "view.visible.backtonodepanel"));
    }

    @Test
    public void theNodeTemplatesApprovalPluginsJoinThePage() {
        // The approval plugin class listed by the node template is added to the page.
        assertEquals("[\"kd.bos.host.CreditListenerPlugin\"]", at(opened("approval-opinion"), "view.addedPlugins"));
        // Removing the node template table before the run leaves no added plugins, read as null.
        JSONObject noTemplate = Runs.withEvents(Runs.load("approval-opinion"), "[]");
        noTemplate.getJSONObject("data").remove("wf_nodetemplate");
        assertEquals("null", at(Runs.run(noTemplate), "view.addedPlugins"));
    }

    @Test
    public void submitRejectsUnlessTheForkOrTheParticipantForbidsItAndAsksAboutOpenCoordinations() {
        // Full reject run; the completion call's second argument carries the audit type, target
        // node and back-to-node flag.
        JSONObject result = Runs.run("approval-opinion-reject");
        // Wrapping the argument array under the key c lets the path helper index into it.
        assertEquals("reject UserTask1 true", at(new JSONObject().fluentPut("c", call(result, "updateBillAndComplete")),
                "c[1].auditType", "c[1].nextNodeId", "c[1].rejectBackToNode"));
        // The task moves back to UserTask1 with participant 1002.
        assertEquals("UserTask1 1002", at(result, "changed.wf_task[0].taskDefinitionKey", "changed.wf_task[0].participants"));
        JSONObject fork = Runs.load("approval-opinion-reject");
        // A rejected history task of another node in the same process instance stands for a
        // parallel branch that already rejected, which blocks this reject with a tip.
        fork.getJSONObject("data").getJSONArray("wf_hitaskinst").add(JSONObject.parse("{'id':8002,'processInstanceId':7001,'taskDefinitionKey':'UserTaskB','auditType':'reject'}"));
        assertEquals("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。", notes(Runs.run(fork), "tip"));
        JSONObject other = Runs.load("approval-opinion-reject");
        // Running as user 1002, who is not a participant, is refused with an error.
        other.put("user", "1002");
        assertEquals("您不是当前任务的参与人，不能操作。", notes(Runs.run(other), "error"));
        JSONObject coordinated = Runs.load("approval-opinion-reject");
        // An approval record item under task 9001 counts as an open coordination; event 3 becomes
        // an OK answer to that question, after which the page asks about submitting with no next
        // person.
        JSONPath.set(coordinated, "$.data.wf_approvalrecorditem", JSONObject.parseArray("[{'id':1,'parentTaskId':9001,'userId':1003}]"));
        JSONPath.set(coordinated, "$.events[3]", JSONObject.parse("{'type':'confirmCallBack','callbackId':'callBack_isContainUndoCoordinate','result':'OK'}"));
        assertEquals("当前任务包含未处理的“加签”任务，是否继续提交？ isSubmitWhenNoNextPerson",
                at(Runs.run(coordinated), "view.confirms[0].text", "view.confirms[1].callbackId"));
    }

    @Test
    public void terminateReturnsTheOpinionOnceOpinionAndSignatureAreGiven() {
        // One run yields both the missing-opinion tip and, in the end, the terminate message as
        // return data with the page closed.
        JSONObject result = Runs.run("approval-opinion-terminate");
        assertEquals("请填写“审批意见”。 {\"terminalVariables\":{},\"terminatemsg\":\"重复申请\"} true", notes(result, "tip") + " "
                + at(result, "view.returnData", "view.closed"));
        JSONObject unsigned = Runs.load("approval-opinion-terminate");
        // Forcing a signature adds the signature tip after the opinion tip, and nothing is
        // returned.
        JSONPath.set(unsigned, "$.data.wf_task[0].control", "{'forceSignature': true}");
        result = Runs.run(unsigned);
        assertEquals("请填写“审批意见”。请签字后再提交。 null", notes(result, "tip") + " " + at(result, "view.returnData"));
    }

    @Test
    public void confirmedAnswersSubmitAgainAndOthersDoNothing() {
        // Confirmed validator and no-next-person questions are kept as flags in the page cache.
        assertEquals("true", at(Runs.run("approval-opinion"), "view.pageCache.confirmCallBackIdForValidatoraudit"));
        assertEquals("true", at(Runs.run("approval-opinion-reject"), "view.pageCache.isSubmitWhenNoNextPerson"));
        JSONObject no = Runs.load("approval-opinion-reject");
        // Answering No to event 3 leaves the task uncompleted and the page open.
        JSONPath.set(no, "$.events[3].result", "No");
        JSONObject result = Runs.run(no);
        assertEquals("null null", call(result, "updateBillAndComplete") + " " + at(result, "view.closed"));
    }

    @Test
    public void theSensitiveFieldDialogsAnswerSubmitsAgainWithTheInfo() {
        // The sensitive-field dialog's return data reaches the completion arguments as
        // sensitiveInfo.
        assertTrue(call(Runs.run("approval-opinion"), "updateBillAndComplete").getJSONObject(1).getString("sensitiveInfo").contains("金额"));
        JSONObject closedEmpty = Runs.load("approval-opinion");
        // Closing the dialog without return data and dropping events 2 to 5 (subList excludes its
        // end index) leaves no logged calls at all.
        JSONPath.remove(closedEmpty, "$.events[1].returnData");
        closedEmpty.getJSONArray("events").subList(2, 6).clear();
        assertEquals("[]", at(Runs.run(closedEmpty), "log"));
    }
}
