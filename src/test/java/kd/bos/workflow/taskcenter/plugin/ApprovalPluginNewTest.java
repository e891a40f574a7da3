/*
 * Cases cover the mobile approval page, the mobile bill page, the PC approval page and the PC
 * opinion page by loading approval-page, merging a patch into it and running it through Runs.
 * `merge` recurses into nested objects, so a patch can change one entry of params or data and keep
 * the rest. A "=" key replaces a whole value, and a dotted key edits one path. COMMENT, TASK and
 * AUDIT are a template and path prefixes that cases splice into patches with String.format or
 * replace. `at` and `notes` read the view or, with "/", the whole result.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.host.Runs;

/**
 * The mobile page
 * wf_approvalpagemobile_bac, the mobile bill page wf_approvalbillmob, the PC page wf_approvalpage_bac and
 * the PC opinion page wf_approvalauditcomment. Each case is the run file approval-page with a patch (maps
 * merge, a key "=k" replaces k, a key "a.b" sets a path).
 */
public class ApprovalPluginNewTest {

    /**
     * Replaces params wholesale for the opinion page of task 5001. The two %s are the audit type
     * and audit number. Its events type the opinion 不予报销 and press btnok. Cases prepend more patch
     * keys by replacing the leading "{'form'".
     */
    private static final String COMMENT = "{'form':'wf_approvalauditcomment','=params':{'taskId':'5001','processDefinitionId':'2001',"
            + "'processInstanceId':'3001','taskdefinitionkey':'audit1','auditType':'%s','auditNumber':'%s','nextNodeId':'submit1'},"
            + "'events':[{'type':'propertyChanged','key':'textareafield_msg','value':'不予报销'},{'type':'click','key':'btnok'}]}";

    /**
     * Prefix ending in a dot, so a field name can follow directly, e.g. TASK + "formKey".
     */
    private static final String TASK = "data.wf_task[0].";

    private static final String AUDIT = "data.wf_processdefinition[0].elements[1].";

    /**
     * Null events keep the run file's own event list.
     */
    private static JSONObject run(String patch, String events) {
        JSONObject run = Runs.load("approval-page");
        merge(run, JSON.parseObject(patch));
        return Runs.run(events == null ? run : Runs.withEvents(run, events));
    }

    /**
     * The checks run in order. A dotted key is set by path, even when its value is an object. A
     * "=" key, a non-object value, or a target that is not an object replaces the entry. Only
     * object into object recurses. For example, {'data':{'=bos_user':[…]}} recurses into data and
     * then replaces the bos_user list.
     */
    private static void merge(JSONObject target, JSONObject patch) {
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            if (e.getKey().contains(".")) {
                JSONPath.set(target, "$." + e.getKey(), e.getValue());
            } else if (e.getKey().startsWith("=") || !(e.getValue() instanceof JSONObject) || !(target.get(e.getKey()) instanceof JSONObject)) {
                // replaceFirst strips only a leading "=", so plain keys pass through unchanged.
                target.put(e.getKey().replaceFirst("^=", ""), e.getValue());
            } else {
                merge(target.getJSONObject(e.getKey()), (JSONObject) e.getValue());
            }
        }
    }

    /** The values at the paths of the view (e.g. "pageCache.taskid"; "/x" is a path of the whole result), joined by spaces. */
    private static String at(JSONObject result, String... paths) {
        StringBuilder values = new StringBuilder();
        for (String path : paths) {
            // Missing values append "null", which cases compare against to assert that nothing was
            // shown.
            values.append(values.length() == 0 ? "" : " ").append(JSONPath.eval(result, path.startsWith("/") ? "$." + path.substring(1) : "$.view." + path));
        }
        return values.toString();
    }

    private static String notes(JSONObject result, String kind) {
        return Runs.notes(result.getJSONObject("view"), kind);
    }

    @Test
    public void inCurrentFormEventKeepsTheBillPageOrShowsTheParseError() {
        // Only the InCurrentForm event sets the bill page id, so the later Other event with p-0
        // leaves p-9 cached.
        JSONObject result = run("{}", "[{'type':'customEvent','key':'InCurrentForm','eventArgs':'{\"newPageId\":\"p-9\"}'},"
                + "{'type':'customEvent','key':'Other','eventArgs':'{\"newPageId\":\"p-0\"}'}]");
        assertEquals("p-9", at(result, "pageCache.billPageId"));
        result = run("{}", "[{'type':'customEvent','key':'InCurrentForm','eventArgs':'{bad'}]");
        // Unparseable event args surface as the system error message carrying the JSON exception.
        assertTrue(notes(result, "errMessage").startsWith("系统异常。\ncom.alibaba.fastjson.JSONException"));
    }

    @Test
    public void openingCachesTheTaskContextUnlessTheUserIsDisabled() {
        assertEquals("5001 3001 audit1 er_bill_mob toHandle true false", at(run("{}", "[]"), "pageCache.taskid", "pageCache.processInstanceId",
                "pageCache.taskdefinitionkey", "pageCache.realFormKey", "pageCache.tasktype", "pageCache.btntransfer", "pageCache.isPCShow"));
        // Replacing the user list with one disabled user 1001 marks the task as not existing and
        // raises the callBack_withdraw confirmation instead of showing the bill.
        JSONObject result = run("{'data':{'=bos_user':[{'id':1001,'enable':false}]}}", "[]");
        assertEquals("false callBack_withdraw null", at(result, "pageCache.isTaskExist", "confirms[0].callbackId", "formsShown"));
        assertEquals("您的账号已被禁用，不能查看。", notes(result, "message"));
    }

    @Test
    public void decisionOptionsWithAnAuditTypeAreCachedWithTheDefaultPreselected() {
        JSONObject result = run("{}", "[]");
        // The decisions info is cached as a JSON string, so it is parsed and read with "/" root
        // paths.
        JSONObject info = JSON.parseObject(at(result, "pageCache.decisionsInfoMap"));
        assertEquals("3 驳回_and_Reject_and_reject true false true", at(info, "/decisionList.size()", "/decisionList[1].approvaldecisionvalue",
                "/decisionList[1].approvaldecisionselect", "/decisionIsMore.decisionApprovalMore", "/decisionIsMore.decisionNotApprovalMore"));
        assertEquals("同意_and_Consent_and_approve null", at(result, "pageCache.consentmobMode", "pageCache.notemobMode"));
    }

    @Test
    public void opinionPageFiresTheDecisionEventAndCachesTheOptionsOrFailsWithoutOptions() {
        JSONObject result = run(String.format(COMMENT, "approve", "Consent"), "[]");
        assertEquals("keyForAfterCreatNewData", at(result, "customEvents[0].key"));
        assertEquals(4, JSON.parseArray(at(result, "pageCache.decisionOptionList")).size());
        // An empty decisionOptions list on the audit node makes opening fail with the task
        // exception.
        result = run(String.format(COMMENT, "approve", "Consent").replace("{'form'", "{'" + AUDIT + "decisionOptions':[],'form'"), "[]");
        assertTrue(notes(result, "errMessage").contains("WFTaskException: 当前节点没有设置审批决策。"));
    }

    @Test
    public void billIsShownInThePanelOrAsAnOuterPageOrTheFailureIsShown() {
        JSONObject result = run("{}", "[]");
        assertEquals("er_bill_mob flexpanel_yyym", at(result, "formsShown[0].formId", "formsShown[0].targetKey"));
        // The bill page's id is what gets cached as billPageId.
        assertEquals(at(result, "formsShown[0].pageId"), at(result, "pageCache.billPageId"));
        // A configured external bill URL template has its businessKey placeholder filled with 9001
        // and is shown in the HTML control instead of a form.
        result = run("{'config':{'workflow.trdBillUrl.er_bill':'https://crm.example/bill/{businessKey}'}}", "[]");
        assertTrue(at(result, "html.htmlap").contains("src=https://crm.example/bill/9001>"));
        // The value CT for that config key hides the bill and shows the "not shown" label.
        assertEquals("true", at(run("{'config':{'workflow.trdBillUrl.er_bill':'CT'}}", "[]"), "visible.label_noshowbillpage"));
        result = run("{'data':{'bos_formmeta':[]}}", "[]");
        assertEquals("单据页面“er_bill_mob”不存在。 true", notes(result, "error") + " " + at(result, "visible.flexpanelap_billexception"));
    }

    @Test
    public void userTaskBillIsShownWithItsCloseCallbackOrTheNotExistPanel() {
        // The first %s extends params, and the second adds top-level patch keys such as data.
        String page = "{'form':'wf_approvalbillmob','params':{'taskId':'5002'%s}%s}";
        JSONObject result = run(String.format(page, "", ""), "[]");
        assertEquals("er_bill_mob flexpanelap_bill approvalbillcallback EDIT submit1", at(result, "formsShown[0].formId", "formsShown[0].targetKey",
                "formsShown[0].closeCallBack", "formsShown[0].status", "formsShown[0].customParams.taskDefinitionKey"));
        // After the bill page closes in view mode, it reopens in the same panel with status VIEW.
        result = run(String.format(page, ",'ado':'view'", ""), "[{'type':'closedCallBack','actionId':'approvalbillcallback'}]");
        assertEquals("flexpanelap_bill VIEW", at(result, "formsShown[1].targetKey", "formsShown[1].status"));
        result = run(String.format(page, "", ",'data':{'er_bill':[]}"), "[]");
        assertEquals("true false /images/mobile/workflow/bill_notexist.png", at(result, "visible.flexpanelap_billnotexist",
                "visible.flexpanelap_bill", "images.imageap_billnotexist"));
    }

    @Test
    public void summaryCardOpensForASummaryFormKeyOrShowsWhatIsMissing() {
        // The form key 'wf_sum_er$' opens the summary card wf_sum_er, with the trailing "$"
        // dropped.
        String page = "{'form':'wf_approvalpage_bac','" + TASK + "formKey':'wf_sum_er$'%s}";
        JSONObject result = run(String.format(page, ""), "[]");
        assertEquals("wf_sum_er flexpanel_yyym EDIT toHandle 9001 er_bill true", at(result, "formsShown[0].formId", "formsShown[0].targetKey",
                "formsShown[0].status", "formsShown[0].customParams.type", "formsShown[0].customParams.billid", "formsShown[0].customParams.billtype")
                + " " + at(result, "formsShown[0].pageId").equals(at(result, "pageCache.pageid")));
        result = run(String.format(page, ",'data':{'wf_mbillsummary_cfg':[]}"), "[]");
        assertEquals("单据摘要“wf_sum_er”不存在，请联系管理员。", notes(result, "error"));
        assertEquals("单据“9001”不存在，请联系管理员。", notes(run(String.format(page, ",'data':{'er_bill':[]}"), "[]"), "error"));
    }

    @Test
    public void extensionButtonsGetTheMobileBillOfASummaryWhenConfigured() {
        String page = "{'" + TASK + "mobileFormKey':'er_billSummary','data':{'bos_formmeta':[{'id':'er_billSummary','number':'er_billSummary'},"
                + "{'id':'er_bill_mob','number':'er_bill_mob'},{'id':'er_bill','number':'er_bill'}]}%s}";
        // Without the config only the summary form is shown; with it, the mobile bill also opens
        // in flex_forbillsummary.
        assertEquals("1", at(run(String.format(page, ""), "[]"), "formsShown.size()"));
        JSONObject result = run(String.format(page, ",'config':{'workflow.config.mBillSummaryIsSupportExtendBtns':true}"), "[]");
        assertEquals("er_billSummary flexpanel_yyym er_bill_mob flex_forbillsummary", at(result, "formsShown[0].formId", "formsShown[0].targetKey",
                "formsShown[1].formId", "formsShown[1].targetKey"));
        assertEquals(at(result, "formsShown[1].pageId"), at(result, "pageCache.billSummmaryForExtendBtn"));
    }

    @Test
    public void approvalRecordTabFillsTheRecordOnceOrNothingWithoutTask() {
        String tab = "[{'type':'tabSelect','key':'tabap','tab':'tab_approvalrecord'}]";
        JSONObject result = run("{}", tab);
        assertEquals("SHOW_APPROVALRECORD approvalrecordap false 请审批 [\"oz\"] true", at(result, "clientActions[0].action",
                "clientActions[0].args.key", "clientActions[0].args.isPC", "clientActions[0].args.approvalRecordItems[0].children[0].message",
                "pageCache.approvalRecordItems", "pageCache.tab_approvalrecord"));
        // For the missing task 5999, selecting the tab produces no client action.
        assertEquals("null", at(run("{'params':{'taskId':'5999'}}", tab), "clientActions"));
    }

    @Test
    public void allApprovalRecordsButtonOpensTheRecordsOnlyForABillInSeveralProcesses() {
        JSONObject result = run("{}", "[{'type':'itemClick','key':'btnallapprovalrecord','toolbar':'mbaritem_more'}]");
        assertEquals("wf_mobilapprovalrecord Floating", at(result, "formsShown[1].formId", "formsShown[1].showType"));
        JSONObject param = JSON.parseObject(at(result, "formsShown[1].customParams.param"));
        assertEquals("9001 3001", at(param, "/businessKey", "/approvalRecordParam.procInstId"));
        assertTrue(at(result, "pageCache.btnkeys").contains("btnallapprovalrecord"));
        result = run("{'data':{'wf_hiprocinst':[{'id':3001,'businessKey':'9001'}]}}", "[]");
        // With a single process instance for bill 9001, the all-records button is not cached.
        assertFalse(at(result, "pageCache.btnkeys").contains("btnallapprovalrecord"));
    }

    @Test
    public void processAttachmentAndBackToNodePanelsFollowTheNodeAndForkStructure() {
        String reject = String.format(COMMENT, "reject", "Reject");
        assertEquals("true true", at(run(reject, "[]"), "visible.flexpanel_procattach", "visible.backtonodepanel"));
        // The fork structure F2 on node submit1 hides the back-to-node panel but keeps the process
        // attachment panel.
        JSONObject result = run(reject.replace("{'form'", "{'data.wf_processdefinition[0].forkJoinModels.submit1.forkStructure':'F2','form'"), "[]");
        assertEquals("true false", at(result, "visible.flexpanel_procattach", "visible.backtonodepanel"));
    }

    @Test
    public void additionalNotesAreListedDeletedAndSaved() {
        // The list is left unclosed so that cases can append events before the closing bracket.
        String list = "[{'type':'click','key':'labelap_addfeedback'},{'type':'closedCallBack','actionId':'addfeedbackcallback'}";
        JSONObject result = run("{}", list + "]");
        assertEquals("wf_feedbackmobile 全部 2 条附加说明 李四 1 张三 0", at(result, "formsShown[1].formId", "texts.labelap_feedbackcount",
                "/model.entryentity[0].feedback_username", "/model.entryentity[0].textfield_isshowrecall",
                "/model.entryentity[1].feedback_username", "/model.entryentity[1].textfield_isshowrecall"));
        result = run("{}", list + ",{'type':'selectRows','key':'entryentity','focus':0},{'type':'click','key':'btn_feedbackrecall'}]");
        assertEquals("deleteFeedbackInfoById [\"61\"] 全部 1 条附加说明", at(result, "/log[1].call", "/log[1].args", "texts.labelap_feedbackcount"));
        // The first submit with an empty note only tips; the second, after typing, saves and grows
        // the list to 3 rows.
        result = run("{'form':'wf_approvalpage_bac'}", "[{'type':'click','key':'btnsubmit_feedback'},"
                + "{'type':'propertyChanged','key':'textareafield_feedback','value':'请补充发票'},{'type':'click','key':'btnsubmit_feedback'}]");
        assertEquals("请按要求填写“附加说明”。", notes(result, "tip"));
        assertEquals("saveFeedbackInfo [\"9001\",3001,\"请补充发票\"] 3", at(result, "/log[0].call", "/log[0].args", "/model.entryentity.size()"));
    }

    @Test
    public void mobileToolbarButtonsAreOfferedToExtensionsAddedAndCached() {
        JSONObject result = run("{}", "[]");
        assertEquals("approvalButtonSettingCustomEvent toHandle stop mbaritem_reject terminate", at(result, "customEvents[0].key",
                "customEvents[0].eventArgs", "controlMetadata.mtoolbarap.items[8].key", "controlMetadata.mtoolbarap.items[8].parentKey",
                "controlMetadata.mtoolbarap.items[8].businessScene"));
        // Cached keys keep toolbar order: the more menu and its items, then the reject menu and
        // the decisions.
        assertEquals("mbaritem_more,budgetcheck,btntransfer,btnviewflowchart,btnprecomputator,btnallapprovalrecord,mbaritem_reject,consent,reject,stop",
                at(result, "pageCache.btnkeys"));
    }

    @Test
    public void extensionButtonRunsItsOperationOnTheBillPageOrNeedsAPage() {
        String click = "[{'type':'itemClick','key':'budgetcheck','toolbar':'mbaritem_more'}]";
        JSONObject result = run("{}", click);
        assertEquals("billOperation budgetcheck sendDynamicFormAction 预算余额不足", at(result, "/log[1].call", "/log[1].args[1]",
                "clientActions[0].action", "clientActions[0].args.actions[0].message"));
        // The operation is sent to the cached bill page.
        assertEquals(at(result, "pageCache.billPageId"), at(result, "clientActions[0].args.pageId"));
        // Without form metadata there is no bill page id, so the operation errors.
        assertTrue(notes(run("{'data':{'bos_formmeta':[]}}", click), "error").endsWith("缺少pageID，请确保该单据或基础资料存在“移动表单”。"));
    }

    @Test
    public void pageIsRebuiltViewOnlyAfterTheDealPageUnlessTheWindowCloses() {
        String closed = "[{'type':'closedCallBack','actionId':'approvalBtn','returnData':'ok'}]";
        // openForms stands for an already open deal page, so its closedCallBack reaches the
        // approval page.
        String page = "{'params':{'ado':'view'%s},'openForms':[{'formId':'wf_approvaldealpagemobile','actionId':'approvalBtn'}]}";
        assertEquals("true handled [\"*\"] btnallapprovalrecord,btnviewflowchart,btnprecomputator,mbaritem_more", at(run(String.format(page, ""), closed),
                "pageCache.onlyView", "pageCache.tasktype", "updated", "pageCache.btnkeys"));
        // With closeType closeWin, the page closes the window instead of rebuilding.
        JSONObject result = run(String.format(page, ",'closeType':'closeWin'"), closed);
        assertEquals("null closeExploreWindow", at(result, "updated", "clientActions[0].action"));
    }

    @Test
    public void weChatWorkShareLinkIsSetForAHandledTaskAndReleasedOnClose() {
        // The corpid parameter marks a chat-app session, so opening sets a share menu for the
        // handled task 4001, and the page-close event resets it with empty text.
        JSONObject result = run("{'user':'1000','params':{'taskId':'4001','type':'handled','corpid':'wx1'}}", "[{'type':'mobilePageClose'}]");
        assertEquals("callAPPApi onMenuShareAppMessage 张三 - 报销单 差旅报销 已办任务 ", at(result, "clientCommands[0].command",
                "clientCommands[0].args[0].method", "clientCommands[0].args[0].args.title", "clientCommands[0].args[0].args.desc",
                "clientCommands[1].args[0].args.title", "clientCommands[1].args[0].args.link"));
        // The link carries the task parameters URL-encoded: %3D is "=" and %26 is "&".
        assertTrue(at(result, "clientCommands[0].args[0].args.link").contains("taskId%3D4001%26apptype%3Dwxqyh%26corpid%3Dwx1"));
        assertEquals("null", at(run("{}", "[{'type':'mobilePageClose'}]"), "clientCommands"));
    }

    @Test
    public void terminateOnTheOpinionPageReturnsTheExtensionsVariablesOrTheirVeto() {
        // The terminate template keeps one %s, which is filled with the extension's answer before
        // submit.
        String terminate = String.format(COMMENT, "terminate", "Stop").replace("{'form'", "{'extension':{'keyForAppointBeforeSubmit':%s},'form'");
        JSONObject result = run(String.format(terminate, "{'variables':{'reason':'超预算'}}"), null);
        assertEquals("不予报销 超预算 true false false", at(result, "returnData.terminatemsg", "returnData.terminalVariables.reason", "closed",
                "visible.flexpanel_procattach", "visible.backtonodepanel"));
        result = run(String.format(terminate, "{'cancel':true,'verifyInformation':'请先撤回借款单'}"), null);
        // A cancel with verifyInformation shows the message and returns nothing, and the page
        // stays open.
        assertEquals("请先撤回借款单 null null", notes(result, "error") + " " + at(result, "returnData", "closed"));
    }

    @Test
    public void discussionGroupsOpenAYunzhijiaChatWithTheRecordsPeople() {
        // The chat config and the node type together enable the group and review discussion items,
        // each sending a chat command with the people taken from the records.
        JSONObject result = run("{'=params':{'taskId':'5001'},'config':{'workflow.config.yunzhijiaEnable':true},'" + AUDIT + "type':'YunzhijiaTask'}",
                "[{'type':'itemClick','key':'groupdiscuss','toolbar':'mbaritem_more'},{'type':'itemClick','key':'reviewdiscuss','toolbar':'mbaritem_more'}]");
        assertEquals("callYZJApi moreChat [\"oz\"] yzj [\"ow\"] 5000", at(result, "clientCommands[0].command", "clientCommands[0].args[0].args.clickScene",
                "clientCommands[0].args[0].args.openIds", "clientCommands[1].args[0].args.clickScene", "clientCommands[1].args[0].args.openIds",
                "clientCommands[1].args[0].args.businessKey"));
    }

    @Test
    public void flowchartAndPredictionOpenOnMobile() {
        JSONObject result = run("{}", "[{'type':'itemClick','key':'btnviewflowchart','toolbar':'mbaritem_more'},"
                + "{'type':'itemClick','key':'btnprecomputator','toolbar':'mbaritem_more'}]");
        assertEquals("wf_viewflowchart 3001 false true", at(result, "formsShown[1].formId", "formsShown[1].customParams.procInstId",
                "formsShown[1].customParams.preComputator", "formsShown[2].customParams.preComputator"));
    }

    @Test
    public void captionComesFromTheConfigurationOrTheStarterAndEntity() {
        // Without a mobile caption, the caption is the entity name on mobile, the starter and
        // entity on PC, and the missing-bill text when er_bill is empty.
        assertEquals("报销单 wf", at(run("{}", "[]"), "opened.caption", "opened.appId"));
        assertEquals("张三 - 报销单", at(run("{'form':'wf_approvalpage_bac'}", "[]"), "opened.caption"));
        assertEquals("单据不存在,可能已被删除", at(run("{'data':{'er_bill':[]}}", "[]"), "opened.caption"));
        // A configured captionMob and appId override both values.
        assertEquals("出差报销审批 er", at(run("{'appId':'er','" + TASK + "captionMob':{'zh_CN':'出差报销审批'}}", "[]"), "opened.caption", "opened.appId"));
    }

    @Test
    public void onlyTaskParticipantsMayTransfer() {
        String transfer = "[{'type':'itemClick','key':'btntransfer','toolbar':'mbaritem_more'}]";
        JSONObject result = run("{'user':'1002'}", transfer);
        assertEquals("您不是当前任务的参与人，不能操作。 1", notes(result, "tip") + " " + at(result, "formsShown.size()"));
        assertEquals("bos_user showUserF7PageFromMain", at(run("{}", transfer), "formsShown[1].billFormId", "formsShown[1].closeCallBack"));
    }

    @Test
    public void decisionsOfSignedDataTasksAreRefusedOnMobile() {
        String decide = "[{'type':'click','key':'consent'},{'type':'itemClick','key':'stop','toolbar':'mbaritem_reject'}]";
        assertEquals("wf_approvaldealpagemobile approvalBtn wf_approvaldealpagemobile terminate", at(run("{}", decide), "formsShown[1].formId",
                "formsShown[1].closeCallBack", "formsShown[2].formId", "formsShown[2].closeCallBack"));
        // control is a JSON string, and dataSignedVerify true refuses both decisions on mobile;
        // the tip appears once per decision, and no form opens.
        JSONObject result = run("{'" + TASK + "control':'{\"dataSignedVerify\": true}'}", decide);
        assertEquals("该任务需要签章，请到PC端处理。该任务需要签章，请到PC端处理。 1", notes(result, "tip") + " " + at(result, "formsShown.size()"));
    }

    @Test
    public void summaryEditsGoToTheOpinionPageWithTheBill() {
        // The summary page sum-1 is open with the edited amount 800, so consent sends the bill
        // with that amount to the opinion page.
        String page = "{'" + TASK + "mobileFormKey':'wf_sum_er$','pageCache':{'pageid':'sum-1'},'openForms':[{'formId':'wf_sum_er','actionId':'sum',"
                + "'pageId':'sum-1','model':{'amount':800}}]%s}";
        JSONObject result = run(String.format(page, ""), "[{'type':'click','key':'consent'}]");
        JSONObject bill = JSON.parseObject(at(result, "formsShown[0].customParams.dynamicObjectInfo"));
        assertEquals("Consent 9001 800", at(result, "formsShown[0].customParams.auditNumber") + " " + at(bill, "/id", "/amount"));
        // A non-editable summary entry makes consent open the ordinary deal page without bill
        // data.
        result = run(String.format(page, ",'data.wf_mbillsummary_cfg[0].entryentity[0].editable':false"), "[{'type':'click','key':'consent'}]");
        assertEquals("approvalBtn null", at(result, "formsShown[0].closeCallBack", "formsShown[0].customParams.dynamicObjectInfo"));
    }
}
