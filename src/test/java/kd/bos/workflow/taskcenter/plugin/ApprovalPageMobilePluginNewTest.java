/*
 * JUnit cases drive the mobile approval page through the Runs host. `run` loads the
 * approval-mobile run file, applies a JSON patch to it, optionally swaps in an event list, and
 * executes it. The result is one JSON object holding the view, the store log, changed records and
 * the parent page. `at`, `items` and `notes` read that result back as space-joined strings, so
 * each assertion compares a single string. Each call to `run` starts from a fresh `Runs.load`, and
 * a case chains several runs only by calling `run` again.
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
 * ApprovalPageMobilePluginNew (form wf_approvalpagemobile_bac). Each case is the run file
 * approval-mobile with a patch: each key is a path of the run file set to the value, "+path" adds to a list.
 */
public class ApprovalPageMobilePluginNewTest {

    /**
     * Patch for the handled task 4002. The %s is the acting user: 1002 can withdraw it, while 1001
     * gets the "not the handler" tip.
     */
    private static final String HANDLED = "{'user':'%s','params.taskId':'4002','params.type':'handled'}";

    /**
     * Patch for applicant 1000 on the toApply task 3001. The %s is spliced in after the type
     * entry, so it must be empty or start with a comma, as in
     * ",'data.wf_execution[0].state':'abandoned'".
     */
    private static final String APPLY = "{'user':'1000','params.taskId':'3001','params.type':'toApply'%s}";

    /**
     * Replaces the whole wf_identitylink list with one trustee link of user 1002 on task 5001. A
     * decision or a transfer then first asks the recall confirmation (submitDeleTaskRecall or
     * tranDeleTaskRecall).
     */
    private static final String DELEGATED = "{'data.wf_identitylink':[{'id':1,'taskId':5001,'type':'trustee','userId':1002}]}";

    /**
     * Disables bos_user[1] and pre-caches only two button keys. Cases using it expect the disabled
     * tip and no shown forms or client actions.
     */
    private static final String DISABLED = "{'data.bos_user[1].enable':false,'pageCache':{'btnkeys':'mbaritem_more,btnallapprovalrecord'}}";

    /**
     * The click raises the confirmation and the second event answers it Yes under the same
     * callback id, so a single list covers the whole withdraw dialog.
     */
    private static final String WITHDRAW = "[{'type':'click','key':'btnwithdraw'},{'type':'confirmCallBack','callbackId':'btnwithdraw','result':'Yes'}]";

    /**
     * Keys starting with "+" append their value to the list at the path; other keys set the path.
     * With events null, the run file keeps its own event list.
     */
    private static JSONObject run(String patch, String events) {
        JSONObject run = Runs.load("approval-mobile");
        for (Map.Entry<String, Object> e : JSON.parseObject(patch).entrySet()) {
            if (e.getKey().startsWith("+")) {
                // For example, "+data.wf_hiprocinst" adds a second process instance instead of
                // replacing the list.
                JSONPath.arrayAdd(run, "$." + e.getKey().substring(1), e.getValue());
            } else {
                JSONPath.set(run, "$." + e.getKey(), e.getValue());
            }
        }
        return Runs.run(events == null ? run : Runs.withEvents(run, events));
    }

    /** The values at the paths of the view ("/x" is a path of the whole result), joined by spaces. */
    private static String at(JSONObject result, String... paths) {
        // A path starting with "/" is read from the whole result (e.g. "/log[1].call" from the
        // store log); any other path is read under view. A missing value appends the text "null",
        // which cases use to assert absence.
        StringBuilder values = new StringBuilder();
        for (String path : paths) {
            values.append(values.length() == 0 ? "" : " ").append(JSONPath.eval(result, path.startsWith("/") ? "$." + path.substring(1) : "$.view." + path));
        }
        return values.toString();
    }

    /**
     * The key is inserted without escaping, so it must not contain a quote.
     */
    private static String more(String key) {
        return "{'type':'itemClick','key':'" + key + "','toolbar':'mbaritem_more'}";
    }

    private static String notes(JSONObject result, String kind) {
        return Runs.notes(result.getJSONObject("view"), kind);
    }

    private static String items(JSONObject result, String toolbar) {
        // Quotes are stripped so that a JSON array of keys reads as [a,b,c].
        return at(result, "controlMetadata." + toolbar + ".items.key").replace("\"", "");
    }

    @Test
    public void dynamicButtonsHearClicksOnlyForCachedKeysWithTheDefaultsCached() {
        // confirms is null because the btnwithdraw click raises no confirmation, while consent
        // opens a second form captioned 同意. The expected string also pins the cached default
        // captions and colours.
        JSONObject result = run("{}", "[{'type':'click','key':'btnwithdraw'},{'type':'click','key':'consent'}]");
        assertEquals("不同意 ... #9AA1A5 #333333 null 2 同意", at(result, "pageCache.mbaritem_rejectname", "pageCache.mbaritem_morename",
                "pageCache.backColorForApprovalNot", "pageCache.forColorForDynBtn", "confirms", "formsShown.size()", "formsShown[1].caption"));
    }

    @Test
    public void openingShowsHeaderAndBillViewOnlyOnRequestOrTheMissingTask() {
        JSONObject result = run("{}", "[]");
        assertEquals("张三 差旅报销 500元 /img/zs.png er_bill_mob true", at(result, "texts.labelap_title", "texts.labelap_reason",
                "images.imageap_photo", "formsShown[0].formId", "visible.flexpanel_audit"));
        // A null subject makes the reason label fall back to the bill number. showPageForView
        // leaves only the view buttons on mtoolbarap.
        result = run("{'params.showPageForView':true,'data.wf_execution[0].subject':null}", "[]");
        assertEquals("true 单据编号：BX-001 [btnviewflowchart,btnprecomputator,mbaritem_more]", at(result, "pageCache.onlyView",
                "texts.labelap_reason") + " " + items(result, "mtoolbarap"));
        // Task 5009 is absent, so opening shows the message, and answering the callBack_withdraw
        // confirmation OK closes the page.
        result = run("{'params.taskId':'5009'}", "[{'type':'confirmCallBack','callbackId':'callBack_withdraw','result':'OK'}]");
        assertEquals("任务不存在，不能查看。 true", notes(result, "message") + " " + at(result, "closed"));
    }

    @Test
    public void toolbarListsMoreThenRejectSideThenApproveSideDecisions() {
        JSONObject result = run("{}", "[]");
        // moreBtnNo counts the items between mbaritem_more and mbaritem_reject: budgetcheck,
        // btntransfer, btncirculation, btncoordinate, btnaddsign, btnviewflowchart and
        // btnprecomputator give 7.
        assertEquals("[mbaritem_more,budgetcheck,btntransfer,btncirculation,btncoordinate,btnaddsign,btnviewflowchart,btnprecomputator,"
                + "mbaritem_reject,reject,stop,consent] 7", items(result, "mtoolbarap") + " " + at(result, "pageCache.moreBtnNo"));
    }

    @Test
    public void decisionOpensTheDealOrRejectPageUnlessSuspendedOrNothingToRejectTo() {
        // With the trustee link, consent first asks submitDeleTaskRecall; after OK, the deal page
        // opens with auditNumber consent.
        JSONObject result = run(DELEGATED, "[{'type':'click','key':'consent'},{'type':'confirmCallBack','callbackId':'submitDeleTaskRecall','result':'OK'}]");
        assertEquals("submitDeleTaskRecall wf_approvaldealpagemobile approvalBtn consent", at(result, "confirms[0].callbackId",
                "formsShown[1].formId", "formsShown[1].closeCallBack", "formsShown[1].customParams.auditNumber"));
        result = run("{}", "[{'type':'itemClick','key':'reject','toolbar':'mbaritem_reject'}]");
        assertEquals("wf_approvalrejectmobile fromRejectMobile 2", at(result, "formsShown[1].formId", "formsShown[1].closeCallBack",
                "formsShown[1].customParams.dataItems.size()"));
        // suspensionState '2' marks the task suspended, so consent yields the error instead of a
        // page.
        assertEquals("该任务已挂起，请稍后再试或联系管理员。", notes(run("{'data.wf_task[0].suspensionState':'2'}", "[{'type':'click','key':'consent'}]"), "error"));
        // An empty wf_hitaskinst leaves no reject target, so only the tip appears and formsShown
        // keeps just the bill view.
        result = run("{'data.wf_hitaskinst':[]}", "[{'type':'itemClick','key':'reject','toolbar':'mbaritem_reject'}]");
        assertEquals("没有可驳回的节点。 1", notes(result, "tip") + " " + at(result, "formsShown.size()"));
    }

    @Test
    public void chosenRejectTargetOpensTheDealPageCaptionedReject() {
        // Null events keep the run file's own events, which lead to a fourth shown form: the deal
        // page for the chosen target check1.
        assertEquals("wf_approvaldealpagemobile 驳回 approvalBtn check1", at(run("{}", null), "formsShown[3].formId", "formsShown[3].caption",
                "formsShown[3].closeCallBack", "formsShown[3].customParams.nextNodeId"));
    }

    @Test
    public void closedDecisionPageClosesThePageOrShowsItForViewWithNotes() {
        // The %s is the deal page's return data. cancel leaves the page open, success closes it
        // with a refresh, and with ado view the page instead rebuilds view-only.
        String decide = "[{'type':'click','key':'consent'},{'type':'closedCallBack','actionId':'approvalBtn','returnData':'%s'}]";
        assertEquals("null 2", at(run("{}", String.format(decide, "cancel")), "closed", "formsShown.size()"));
        assertEquals("true refresh", at(run("{}", String.format(decide, "success")), "closed", "returnData.operation"));
        JSONObject result = run("{'params.ado':'view'}", String.format(decide, "success"));
        assertEquals("null handled false 全部 2 条附加说明 [btnviewflowchart,btnprecomputator,mbaritem_more]", at(result, "closed",
                "formsShown[2].customParams.type", "visible.labelap_addfeedback", "texts.labelap_feedbackcount") + " " + items(result, "mtoolbarapbuttnos"));
    }

    @Test
    public void terminateCompletesTheTaskWithTheOpinionThenTipsThatItIsHandled() {
        // The terminate callback arrives twice. The first completes task 5001 and the second finds
        // it handled, giving the tip checked below.
        JSONObject result = run("{}", "[{'type':'itemClick','key':'stop','toolbar':'mbaritem_reject'},"
                + "{'type':'closedCallBack','actionId':'terminate','returnData':{'terminatemsg':'不合规'}},"
                + "{'type':'closedCallBack','actionId':'terminate','returnData':{'terminatemsg':'不合规'}}]");
        assertEquals("终止 terminate updateBillAndComplete 5001 不合规 auditAbort terminate abandoned", at(result, "formsShown[1].caption",
                "formsShown[1].closeCallBack", "/log[1].call", "/log[1].args[0]", "/log[1].args[1].auditMessage", "/log[1].args[1].dynType",
                "/changed.wf_hitaskinst[2].auditType", "/changed.wf_execution[0].state"));
        assertEquals("终止成功。 该任务已被处理。", notes(result, "success") + " " + notes(result, "tip"));
    }

    @Test
    public void transferCirculationAndCoordinationPickUsersOfTheUsersType() {
        // Transfer under a trustee link asks tranDeleTaskRecall first; circulation then opens a
        // multi-select user picker filtered to usertype 1.
        JSONObject result = run(DELEGATED, "[" + more("btntransfer") + ",{'type':'confirmCallBack','callbackId':'tranDeleTaskRecall',"
                + "'result':'OK'}," + more("btncirculation") + "]");
        assertEquals("tranDeleTaskRecall bos_user false true [usertype = 1] audittype_circulation", at(result, "confirms[0].callbackId",
                "formsShown[1].billFormId", "formsShown[1].multiSelect", "formsShown[2].multiSelect", "formsShown[2].filters",
                "pageCache.showPageType"));
        // A null usertype on the user record stops coordination with the tip.
        result = run("{'data.bos_user[1].usertype':null}", "[" + more("btncoordinate") + "]");
        assertEquals("无法确定您的人员类型，请及时联系管理员处理。", notes(result, "tip"));
    }

    @Test
    public void pickedUsersGoToTheDealPageUnlessACoordinatorIsAParticipant() {
        // The second %s is raw row text: "1002},{'pk':1000" closes the first row and opens
        // another, so circulation receives users 1002 and 1000.
        String pick = more("%s") + ",{'type':'closedCallBack','actionId':'showUserF7PageFromMain','selectedRows':[{'pk':%s}]}";
        JSONObject result = run("{}", "[" + String.format(pick, "btncirculation", "1002},{'pk':1000") + ","
                + String.format(pick, "btncoordinate", "1002") + "]");
        assertEquals("传阅 null 1002,1000 王五,张三 加签 btncoordinate 1002", at(result, "formsShown[2].caption", "formsShown[2].closeCallBack",
                "formsShown[2].customParams.nextNodeMapList[0].returnDataUserId", "formsShown[2].customParams.nextNodeMapList[0].returnDataUserName",
                "formsShown[4].caption", "formsShown[4].closeCallBack", "formsShown[4].customParams.user_ids"));
        // User 1001 is a participant, so coordination errors and no deal page opens (size stays
        // 2).
        result = run("{}", "[" + String.format(pick, "btncoordinate", "1001") + "]");
        assertEquals("李四为任务参与人，不能邀请协办。 2", notes(result, "error") + " " + at(result, "formsShown.size()"));
    }

    @Test
    public void coordinatorRepliesOnTheDealPageUnlessTheCoordinationIsAnswered() {
        // The replied flag decides the case: false opens the reply deal page, true gives the "task
        // does not exist" tip.
        String coordination = "{'data.wf_approvalrecorditem':[{'id':71,'parentTaskId':5001,'userId':1001,'replied':%s}]}";
        JSONObject result = run(String.format(coordination, false), "[{'type':'click','key':'mbaritem_coordinate'},"
                + "{'type':'closedCallBack','actionId':'mbaritem_coordinate','returnData':'success'}]");
        assertEquals("进行加签 audittype_coordinaterp 经理审批 true", at(result, "formsShown[1].caption", "formsShown[1].customParams.auditType",
                "formsShown[1].customParams.nodetext", "closed"));
        result = run(String.format(coordination, true), "[{'type':'click','key':'mbaritem_coordinate'}]");
        assertEquals("当前任务不存在，可能已被处理。", notes(result, "tip"));
    }

    @Test
    public void addSignerOpensTheMobilePageAndTellsTheParentOfSuccess() {
        JSONObject result = run("{}", "[" + more("btnaddsign") + ",{'type':'closedCallBack',"
                + "'actionId':'showAddSignPageCallBack','returnData':{'addsignsucces':'addsignsucces','addsigntype':'1'}}]");
        assertEquals("wf_addsignmobile 5001 加签成功。 true", at(result, "formsShown[1].formId", "formsShown[1].customParams.taskid",
                "/parent.notifications[0].text", "closed"));
        // User 1002 is not a participant of task 5001, so add-sign only tips.
        result = run("{'user':'1002'}", "[" + more("btnaddsign") + "]");
        assertEquals("您不是当前任务的参与人，不能操作。", notes(result, "tip"));
    }

    @Test
    public void withdrawTakesBackTheHandledTaskOrRevokesTheApplication() {
        JSONObject result = run(String.format(HANDLED, "1002"), WITHDRAW);
        assertEquals("确定要撤回任务吗？ [4002,null] 任务已成功撤回。 [4002]", at(result, "confirms[0].text", "/log[1].args") + " "
                + notes(result, "success") + " " + at(result, "/changed.wf_task.id"));
        // An empty splice keeps the applicant case, so withdraw revokes the process and marks
        // wf_hiprocinst deleted with reason withdraw.
        result = run(String.format(APPLY, ""), WITHDRAW);
        assertEquals("确定要撤销流程吗？ [null,3001] 流程撤销成功。 withdraw", at(result, "confirms[0].text", "/log[1].args") + " "
                + notes(result, "success") + " " + at(result, "/changed.wf_hiprocinst[0].deleteReason"));
        // An abandoned execution makes the withdraw stop at the tip, and nothing is changed.
        result = run(String.format(APPLY, ",'data.wf_execution[0].state':'abandoned'"), WITHDRAW);
        assertEquals("流程已结束或任务不存在，不能撤回。 null", notes(result, "tip") + " " + at(result, "/changed.wf_hiprocinst"));
        assertEquals("您不是任务办理人，无权操作。", notes(run(String.format(HANDLED, "1001"), WITHDRAW), "tip"));
    }

    @Test
    public void reminderShowsTheOpenTasksPeopleOnTheDealPageOrTheError() {
        String remind = "[{'type':'click','key':'btnreminder'},{'type':'confirmCallBack','callbackId':'btnreminder','result':'Yes'}]";
        JSONObject result = run(String.format(APPLY, ""), remind);
        assertEquals("确认要“催办”吗？ 催办 audittype_reminder 3001 [\"李四\"]", at(result, "confirms[0].text", "formsShown[1].caption",
                "formsShown[1].customParams.auditType", "formsShown[1].customParams.executionid",
                "formsShown[1].customParams.nextNodeMapList.returnDataUserName"));
        // An empty wf_task list leaves nobody to remind.
        assertEquals("流程没有待处理的任务，无需催办。", notes(run(String.format(APPLY, ",'data.wf_task':[]"), remind), "error"));
    }

    @Test
    public void moreItemsShowAllRecordsOrRunTheExtensionButNotForADisabledUser() {
        String clicks = "[" + more("btnallapprovalrecord") + "," + more("budgetcheck") + "]";
        // The added instance 2999 of bill 9001 puts the bill in two processes, which makes
        // btnallapprovalrecord available.
        JSONObject result = run("{'+data.wf_hiprocinst':{'id':2999,'businessKey':'9001'}}", clicks);
        assertEquals("wf_mobilapprovalrecord billOperation [\"er_bill\",\"budgetcheck\",\"9001\"]", at(result, "formsShown[1].formId", "/log[1].call",
                "/log[1].args[0:3]"));
        result = run(DISABLED, clicks);
        assertEquals("您的账号已被禁用，不能操作。 null", notes(result, "tip") + " " + at(result, "formsShown"));
    }

    @Test
    public void additionalNotesOpenTheNotePageAndARecallReloadsTheList() {
        JSONObject result = run("{}", "[{'type':'click','key':'labelap_addfeedback'},{'type':'tabSelect','key':'tabap','tab':'tab_feedback'},"
                + "{'type':'selectRows','key':'entryentity','focus':0},{'type':'click','key':'btn_feedbackrecall'},"
                + "{'type':'closedCallBack','actionId':'addfeedbackcallback'}]");
        assertEquals("wf_feedbackmobile 添加附加说明 3001 [\"61\"] 全部 1 条附加说明 [\"已核对\"]", at(result, "formsShown[1].formId", "formsShown[1].caption",
                "formsShown[1].customParams.processInstanceId", "/log[1].args", "texts.labelap_feedbackcount", "/model.entryentity.feedbackmsg.zh_CN"));
    }

    @Test
    public void tabsLoadTheirContentOnceUnlessTheUserIsDisabled() {
        // The approval record tab is selected twice but yields one SHOW_APPROVALRECORD action,
        // since the content is loaded only once.
        String tabs = "[{'type':'tabSelect','key':'tabap','tab':'tab_approvalrecord'},{'type':'tabSelect','key':'tabap','tab':'tab_approvalrecord'},"
                + "{'type':'tabSelect','key':'tabap','tab':'tab_feedback'}]";
        JSONObject result = run("{}", tabs);
        assertEquals("[\"SHOW_APPROVALRECORD\"] [\"1\",\"0\"] 全部 2 条附加说明", at(result, "clientActions.action", "/model.entryentity.textfield_isshowrecall")
                + " " + at(result, "texts.labelap_feedbackcount"));
        result = run(DISABLED, "[{'type':'tabSelect','key':'tabap','tab':'tab_approvalrecord'}]");
        assertEquals("您的账号已被禁用，不能操作。 null", notes(result, "tip") + " " + at(result, "clientActions"));
    }
}
