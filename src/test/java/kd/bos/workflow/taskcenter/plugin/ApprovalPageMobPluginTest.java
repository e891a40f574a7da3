/*
 * Checks the mobile approval page by loading run file approval-mob, merging a JSON patch into it,
 * replacing its events with ones built by the small event helpers, and running it. Results are
 * read by a path helper with short prefixes for the page cache, the shown forms and their custom
 * params, and notifications are collected by kind. Some tests run the file unchanged to use its
 * own events. The patch constants are unfinished JSON that callers close, sometimes after
 * appending more keys.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.host.Runs;

/**
 * The run file approval-mob with a patch (maps merge,
 * "=k" replaces k, a key with a dot or bracket sets that path) and its own events.
 */
public class ApprovalPageMobPluginTest {

    /**
     * Unclosed object start setting user 1000 and handled task 4001; callers append a closing
     * brace or more keys.
     */
    private static final String HANDLED = "{'user':'1000','params':{'taskId':'4001','type':'handled'}";

    private static final String APPLIED = "{'user':'1000','params':{'taskId':'3001','type':'toApply'}";

    /**
     * A key-value fragment, not an object, spliced into a patch; the trustee link on task 5001
     * makes the task delegated.
     */
    private static final String DELEGATED = "'data':{'wf_identitylink':[{'id':1,'taskId':5001,'type':'trustee','userId':1002}]}";

    /**
     * The given events are joined into one array that replaces the file's own, so no events runs
     * only the opening.
     */
    private static JSONObject run(String patch, String... events) {
        JSONObject run = Runs.load("approval-mob");
        merge(run, JSON.parseObject(patch));
        return Runs.run(Runs.withEvents(run, "[" + String.join(",", events) + "]"));
    }

    /**
     * Keys with a dot or bracket are JSONPath sets, a leading = replaces, a non-object value or
     * target overwrites, and only object into object recurses; for example
     * {'data':{'=wf_hitaskinst':[]}} recurses into data and then replaces wf_hitaskinst with an
     * empty list.
     */
    private static void merge(JSONObject target, JSONObject patch) {
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            // Path keys are tested first, so a dotted key never recurses.
            if (e.getKey().matches(".*[.\\[].*")) {
                JSONPath.set(target, "$." + e.getKey(), e.getValue());
            } else if (e.getKey().startsWith("=") || !(e.getValue() instanceof JSONObject) || !(target.get(e.getKey()) instanceof JSONObject)) {
                // Only a leading = is stripped.
                target.put(e.getKey().replaceFirst("^=", ""), e.getValue());
            } else {
                merge(target.getJSONObject(e.getKey()), (JSONObject) e.getValue());
            }
        }
    }

    private static String click(String key) {
        return "{'type':'click','key':'" + key + "'}";
    }

    /** A click on an item of the drop-down of a bar item ("More" when none is given). */
    private static String item(String key, String... bar) {
        // Only the first bar argument is used; without one the item belongs to the More drop-down.
        return "{'type':'itemClick','key':'" + key + "','toolbar':'" + (bar.length == 0 ? "mbaritem_more" : bar[0]) + "'}";
    }

    private static String closed(String actionId, String data) {
        // Data starting with [ is sent as selected rows of a picker, anything else as return data,
        // so a string result must come quoted, as in 'submit'.
        return "{'type':'closedCallBack','actionId':'" + actionId + "'," + (data.startsWith("[") ? "'selectedRows':" : "'returnData':") + data + "}";
    }

    private static String confirm(String callbackId) {
        // Answers Yes.
        return "{'type':'confirmCallBack','callbackId':'" + callbackId + "','result':'Yes'}";
    }

    /**
     * The values at the paths of the view joined by blanks: "/x" is a path of the whole result, "~x" of the page
     * cache, "2.x" of the form shown third and "2:x" of its custom params.
     */
    private static String at(JSONObject result, String... paths) {
        StringBuilder values = new StringBuilder();
        for (String path : paths) {
            // For example ~btnkeys becomes view.pageCache.btnkeys, 2:auditType becomes
            // view.formsShown[2].customParams.auditType, and /log[1].call is read from the root;
            // only a single leading digit is recognised.
            String full = path.startsWith("/") ? path.substring(1) : "view." + path.replaceFirst("^~", "pageCache.")
                    .replaceFirst("^(\\d)\\.", "formsShown[$1].").replaceFirst("^(\\d):", "formsShown[$1].customParams.");
            // A missing path is appended as null.
            values.append(values.length() == 0 ? "" : " ").append(JSONPath.eval(result, "$." + full));
        }
        return values.toString();
    }

    private static String notes(JSONObject result, String kind) {
        // Notifications are read from the view part of the result.
        return Runs.notes(result.getJSONObject("view"), kind);
    }

    @Test
    public void dynamicButtonsHearClicksAndDefaultNamesAreCached() {
        // Each dynamic-button click opens a form, so the flowchart is the second one, with
        // pre-computation on; the default captions of the More and reject bar items end up cached.
        JSONObject result = run("{}", click("btnprecomputator"), click("btnreminder"));
        assertEquals("2 wf_viewflowchart true 更多 退回", at(result, "formsShown.size()", "1.formId", "1:preComputator", "~mbaritem_morename",
                "~mbaritem_rejectname"));
    }

    @Test
    public void openingShowsApplicantBillAndRecordsOrTellsWhyNot() {
        // Opening fills the applicant, bill texts and picture, embeds the mobile bill form first
        // and shows the approval record.
        JSONObject result = run("{}");
        assertEquals("张三的报销单 差旅报销 500元 /img/zs.png er_bill_mob SHOW_APPROVALRECORD", at(result, "texts.billname", "texts.billno_number",
                "images.applierimg", "0.formId", "clientActions[0].action"));
        // A missing task gets a message, and confirming it closes the page.
        result = run("{'params':{'taskId':'5999'}}", "{'type':'confirmCallBack','callbackId':'callBack_withdraw','result':'OK'}");
        assertEquals("任务不存在，不能查看。 true", notes(result, "message") + " " + at(result, "closed"));
        // A force-rejected task can only be viewed.
        assertEquals("该任务已被强制不采纳，只能查看。", notes(run("{'data.wf_task[0].forceReject':true}"), "tip"));
    }

    @Test
    public void toolbarAndStatusPictureFollowTheTaskType() {
        // Common tail of the button keys for handled and applied tasks.
        String more = "mbaritem_more,btnviewflowchart,btnprecomputator,btnallapprovalrecord";
        // A pending task gets the full button set and the pending picture.
        assertEquals("mbaritem_reject,consent,reject,stop,mbaritem_more,budgetcheck,btntransfer,btncirculation,btncoordinate,btnaddsign,"
                + "btnviewflowchart,btnprecomputator,btnallapprovalrecord /images/mobile/workflow/status_pending_cn.png",
                at(run("{}"), "~btnkeys", "images.imageap_todo"));
        // Handled tasks offer withdraw, applied ones withdraw and reminder, and user 1003 gets the
        // coordination reply and coordination transfer buttons.
        assertEquals("btnwithdraw," + more + " /images/mobile/workflow/status_pendingon_cn.png", at(run(HANDLED + "}"), "~btnkeys", "images.imageap_todo"));
        assertEquals("btnwithdraw,btnreminder," + more, at(run(APPLIED + "}"), "~btnkeys"));
        assertEquals("mbaritem_coordinate,mbaritem_more,budgetcheck,btncirculation,btncoortransfer,btnviewflowchart,btnprecomputator,btnallapprovalrecord",
                at(run("{'user':'1003'}"), "~btnkeys"));
        // An ended instance with a terminate reason shows the English not-passed picture and hides
        // the toolbar.
        JSONObject result = run(HANDLED + ",'lang':'en_US','data.wf_hiprocinst[0].endTime':{'$datetime':'2024-05-02 10:00:00'},"
                + "'data.wf_hiprocinst[0].deleteReason':'terminate end event'}");
        assertEquals("/images/mobile/workflow/status_notpass_us.png false", at(result, "images.imageap_comp", "~isShowMToolbar"));
    }

    @Test
    public void decisionOpensTheOpinionPageOrTellsWhyNot() {
        // Consent opens the opinion page with a decision key joined from name, number and type;
        // reject passes the first node it can go back to.
        JSONObject result = run("{}", click("consent"), item("reject", "mbaritem_reject"));
        assertEquals("wf_approvalopiniondet_mob approvalBtn 同意_and_Consent_and_approve reject submit1", at(result, "1.formId", "1.closeCallBack",
                "1:decision", "2:auditType", "2:getNextNodeMap.nextNodeMapList[0].nextNodeValue"));
        // On a delegated task the confirmation comes first and the opened page gets the audit
        // number.
        result = run("{" + DELEGATED + "}", click("consent"), confirm("submitDeleTaskRecall"));
        assertEquals("submitDeleTaskRecall Consent", at(result, "confirms[0].callbackId", "1:auditNumber"));
        // A suspended task, an empty history with no reject target, and a disabled account are
        // each refused; the last patch caches btnkeys so the consent button is known.
        assertEquals("该任务为挂起状态，请稍后再试或联系管理员。", notes(run("{'data.wf_task[0].suspensionState':'2'}", click("consent")), "error"));
        assertEquals("无“可驳回的节点”。", notes(run("{'data':{'=wf_hitaskinst':[]}}", item("reject", "mbaritem_reject")), "tip"));
        result = run("{'data.bos_user[1].enable':false,'pageCache':{'btnkeys':'consent'}}", click("consent"));
        assertEquals("您的账号已被禁用，不能操作。", notes(result, "tip"));
    }

    @Test
    public void closedDecisionOrTransferPageClosesThisPageOrShowsItForView() {
        // Cancel leaves the page open and caches no callback.
        assertEquals("null null", at(run("{}", click("consent"), closed("approvalBtn", "'cancel'")), "closed", "~closeCallBack"));
        // Submit returns refresh and closes; in view mode the page stays open and switches to the
        // handled buttons.
        JSONObject result = run("{}", click("consent"), closed("approvalBtn", "'submit'"));
        assertEquals("refresh true submit", at(result, "returnData.operation", "closed", "~closeCallBack"));
        result = run("{'params':{'ado':'view'}}", click("consent"), closed("approvalBtn", "'submit'"));
        assertEquals("null handled mbaritem_more,btnviewflowchart,btnprecomputator,btnallapprovalrecord", at(result, "closed", "~tasktype", "~btnkeys"));
        // Picker result choosing user 1002.
        String pick = closed("showUserF7PageFromMain", "[{'pk':1002}]");
        // Transfer and coordination transfer close after submit; coordination does not.
        assertEquals("true", at(run("{}", item("btntransfer"), pick, closed("btntransfer", "'submit'")), "closed"));
        assertEquals("null", at(run("{}", item("btncoordinate"), pick, closed("btncoordinate", "'submit'")), "closed"));
        assertEquals("true", at(run("{'user':'1003'}", item("btncoortransfer"), pick, closed("btncoordinate", "'submit'")), "closed"));
    }

    @Test
    public void terminateCompletesTheTaskAsAbortedOnlyOnce() {
        // The unchanged file terminates task 5001; the task is removed, the execution abandoned
        // and the history marked as terminated.
        JSONObject result = Runs.run("approval-mob");
        assertEquals("updateBillAndComplete 5001 terminate Stop 发票不合规 auditAbort mobile_wxqyh", at(result, "/log[1].call", "/log[1].args[0]",
                "/log[1].args[1].auditType", "/log[1].args[1].auditNumber", "/log[1].args[1].auditMessage", "/log[1].args[1].dynType", "/log[1].args[1].terminal"));
        assertEquals("终止成功。 true 0 abandoned terminate end event terminate", notes(result, "success") + " " + at(result, "closed",
                "/changed.wf_task.size()", "/changed.wf_execution[0].state", "/changed.wf_hiprocinst[0].deleteReason", "/changed.wf_hitaskinst[1].auditType"));
        // A second terminate callback finds the task already handled and shows a tip; the first
        // used the default terminate message.
        result = run("{}", item("stop", "mbaritem_reject"), closed("terminate", "{}"), closed("terminate", "{}"));
        assertEquals("终止 该任务已被处理。", at(result, "/log[1].args[1].auditMessage") + " " + notes(result, "tip"));
    }

    @Test
    public void userPickerOpensForTransferCirculationAndCoordinateOrTellsWhyNot() {
        // Transfer picks a single user and circulation several, both filtered to enabled users of
        // type 1.
        JSONObject result = run("{}", item("btntransfer"), item("btncirculation"));
        assertEquals("bos_listf7 false [isforbidden = false, usertype = 1] showUserF7PageFromMain true", at(result, "1.formId", "1.multiSelect",
                "1.filters", "1.closeCallBack", "2.multiSelect"));
        // A delegated task asks first; then a user whose type is unknown is refused.
        result = run("{'data.bos_user[1].usertype':null," + DELEGATED + "}", item("btntransfer"), confirm("tranDeleTaskRecall"));
        assertEquals("tranDeleTaskRecall 无法确定您的人员类型，请及时联系管理员处理。", at(result, "confirms[0].callbackId") + " " + notes(result, "tip"));
        // A suspended execution blocks transfer.
        result = run("{'data.wf_execution[0].suspensionState':'2'}", item("btntransfer"));
        assertEquals("该任务为挂起状态，不能转交，请稍后再试或联系管理员解决。", notes(result, "error"));
    }

    @Test
    public void pickedUsersGoToTheDealPageUnlessTheyAlreadyTakePart() {
        // The deal page is the third form, index 2, after the picker and its result.
        JSONObject result = run("{}", item("btntransfer"), closed("showUserF7PageFromMain", "[{'pk':1002}]"));
        assertEquals("wf_approvaldealpagemobile 转交 btntransfer auditType_transfer 经理审批 1002 王五", at(result, "2.formId", "2.caption",
                "2.closeCallBack", "2:auditType", "2:nodetext", "2:nextNodeMapList[0].returnDataUserId", "2:nextNodeMapList[0].returnDataUserName"));
        // Coordination keeps the picked ids in order in the page cache and lists their names.
        result = run("{}", item("btncoordinate"), closed("showUserF7PageFromMain", "[{'pk':1002},{'pk':1000}]"));
        assertEquals("btncoordinate 1002,1000 王五,张三", at(result, "2.closeCallBack", "~user_ids", "2:nextNodeMapList[0].returnDataUserName"));
        // Picking a task participant is refused, as is a user with an open add-sign on the node.
        result = run("{}", item("btncoordinate"), closed("showUserF7PageFromMain", "[{'pk':1001},{'pk':1003}]"));
        assertEquals("其中李四为任务参与人，不能邀请协办。", notes(result, "error"));
        result = run("{}", item("btncoordinate"), closed("showUserF7PageFromMain", "[{'pk':1003}]"));
        assertEquals("[赵六]为节点的加签人,且还未处理加签,不能再次邀请加签。", notes(result, "error"));
    }

    @Test
    public void coordinatorRepliesOnTheDealPageUnlessTheTaskIsGone() {
        // The coordinator replies on the deal page and the page closes after submit.
        JSONObject result = run("{'user':'1003'}", click("mbaritem_coordinate"), closed("mbaritem_coordinate", "'submit'"));
        assertEquals("wf_approvaldealpagemobile 进行加签 audittype_coordinaterp 经理审批 true", at(result, "1.formId", "1.caption", "1:auditType",
                "1:nodetext", "closed"));
        // With no tasks left the task id and btnkeys come from the patched page cache so the click
        // is still handled.
        result = run("{'user':'1003','data':{'=wf_task':[]},'pageCache':{'taskid':'5001','btnkeys':'mbaritem_coordinate'}}", click("mbaritem_coordinate"));
        assertEquals("当前任务不存在，可能已被处理。", notes(result, "tip"));
    }

    @Test
    public void addSignOpensItsPageAndTellsTheParentOrRefusesNonParticipants() {
        String back = "{'addsignsucces':'addsignsucces','addsigntype':'%s'}";
        // Type 1 informs the parent and closes this page; type 2 shows success here and stays
        // open.
        JSONObject result = run("{}", item("btnaddsign"), closed("showAddSignPageCallBack", String.format(back, "1")));
        assertEquals("wf_addsignmobile 加签成功。 parent true", at(result, "1.formId", "/parent.notifications[0].text", "formActions[0]", "closed"));
        result = run("{}", item("btnaddsign"), closed("showAddSignPageCallBack", String.format(back, "2")));
        assertEquals("加签成功。 null", notes(result, "success") + " " + at(result, "closed"));
        // A non-participant cannot add a signer.
        assertEquals("您不是当前任务的参与人，不能操作。", notes(run("{'user':'1002'}", item("btnaddsign")), "tip"));
    }

    @Test
    public void withdrawTakesBackTheTaskOrTheCoordinationReplyOfItsHandler() {
        // The handler withdraws handled task 4001 after confirming; the task returns to user 1000
        // at node submit1.
        JSONObject result = run(HANDLED + "}", click("btnwithdraw"), confirm("btnwithdraw"));
        assertEquals("确定要撤回任务吗？ 任务已成功撤回。 true withdrawTask [4001] 1000 submit1", at(result, "confirms[0].text") + " " + notes(result, "success")
                + " " + at(result, "closed", "/log[1].call", "/changed.wf_task[*].id", "/changed.wf_task[0].participants", "/changed.wf_execution[0].currentActivityId"));
        // A coordinator with a replied item and no bill withdraws the reply instead, resetting
        // replied to false.
        result = run("{'user':'1003','params':{'type':'handled'},'data.wf_approvalrecorditem[0].replied':true,'data':{'=er_bill':[]}}",
                click("btnwithdraw"), confirm("btnwithdraw"));
        assertEquals("撤回成功。 taskCoordinateWithdraw false", notes(result, "success") + " " + at(result, "/log[1].call", "/changed.wf_approvalrecorditem[0].replied"));
        // Another user cannot withdraw the applied task.
        assertEquals("您不是任务办理人，无权操作。", notes(run(APPLIED.replace("1000", "1009") + "}", click("btnwithdraw"), confirm("btnwithdraw")), "tip"));
    }

    @Test
    public void reminderSendsTheCurrentHandlersToTheDealPageOrShowsTheEngineMessage() {
        // Reminder opens the deal page with the execution id and the current handler.
        JSONObject result = run(APPLIED + "}", click("btnreminder"), confirm("btnreminder"));
        assertEquals("确定要“催办”吗？ 催办 audittype_reminder 3001 李四", at(result, "confirms[0].text", "1.caption", "1:auditType", "1:executionid",
                "1:nextNodeMapList[0].returnDataUserName"));
        // With no open task the reminder is refused.
        result = run(APPLIED + ",'data':{'=wf_task':[]}}", click("btnreminder"), confirm("btnreminder"));
        assertEquals("流程没有待处理的任务，无需催办。", notes(result, "error"));
    }

    @Test
    public void moreItemsShowFlowchartRecordsChatOrRunTheExtension() {
        // The = key replaces params as a whole; with the chat config on, group discussion sends a
        // chat command to the handlers' open ids, and budget check runs a bill operation.
        JSONObject result = run("{'=params':{'taskId':'5001','type':'toHandle'},'config':{'workflow.config.yunzhijiaEnable':true}}", item("btnviewflowchart"),
                item("btnprecomputator"), item("btnallapprovalrecord"), item("groupdiscuss"), item("budgetcheck"));
        assertEquals("wf_viewflowchart false true wf_mobilapprovalrecord chat [\"oz\"] billOperation budgetcheck", at(result, "1.formId", "1:preComputator",
                "2:preComputator", "3.formId", "clientCommands[0].args[0].method", "clientCommands[0].args[0].args.openIds", "/log[1].call", "/log[1].args[1]"));
    }

    @Test
    public void notesAreAddedReloadedAndRecalled() {
        // Adding a note opens the feedback form; after it closes, recalling the selected row 0
        // deletes note 61, leaving one note with the recall flag 0.
        JSONObject result = run("{}", click("labelap_addfeedback"), closed("addfeedbackcallback", "null"),
                "{'type':'selectRows','key':'entryentity','focus':0,'selected':[0]}", click("btn_feedbackrecall"));
        assertEquals("wf_feedbackmobile addfeedbackcallback deleteFeedbackInfoById 61 1 已核对 0", at(result, "1.formId", "1.closeCallBack", "/log[1].call",
                "/log[1].args[0]", "texts.labelap_feedbackcount", "/model.entryentity[0].feedbackmsg.zh_CN", "/model.entryentity[0].textfield_isshowrecall"));
    }
}
