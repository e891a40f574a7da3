/*
 * Drives the mobile view of the applicant's handled task through the shared run helper and the
 * path reader of the PC test. Each test patches values of the approval-bill-mob run file, replaces
 * its events and compares several result paths at once. A null value for events keeps the file's
 * own events, which confirm a withdraw. Patches that change the task type, the instance end time,
 * the task id or the user's enable flag choose which toolbar items and prompts appear.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPluginTest.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * The run file approval-bill-mob (the applicant's
 * handled task) with a patch and other events.
 */
public class ApprovalBillMobPluginTest {

    /**
     * Patches are JSON objects whose keys are JSONPath paths below the root of the run file.
     */
    private static JSONObject run(String patch, String events) {
        return ApprovalBillOperationPluginTest.run("approval-bill-mob", patch, events);
    }

    @Test
    public void openingPlacesTheBillAndSetsTheToolbarByTaskType() {
        // Opening places the bill in flexpanelap_bill. The handled-task type shows the tab bar and
        // the withdraw items but hides the bill container.
        JSONObject result = run("{}", "[]");
        assertEquals("flexpanelap_bill_tabbar true false true true true", at(result, "view.formsShown[0].targetKey", "view.visible.tabbarcontainer",
                "view.visible.billcontainer", "view.visible.mtoolbarap_withdraw", "view.visible.mbaritemap_withdraw", "view.visible.mbaritemap_precomputator"));
        // A to-handle task with an empty config hides the withdraw items and the prediction item.
        // It clears all four margins of the bill panel.
        result = run("{'params.type':'toHandle','config':{}}", "[]");
        assertEquals("flexpanelap_bill false false false {\"r\":\"\",\"b\":\"\",\"t\":\"\",\"l\":\"\"}", at(result, "view.formsShown[0].targetKey",
                "view.visible.mtoolbarap_withdraw", "view.visible.mbaritemap_withdraw", "view.visible.more_viewflow_precompute",
                "view.controlMetadata.flexpanelap_bill.s.m"));
        // Once the instance has an end time, the withdraw toolbar stays visible but its item is
        // hidden.
        assertEquals("true false", at(run("{'data.wf_hiprocinst[0].endTime':{'$datetime':'2024-05-02 10:00:00'}}", "[]"),
                "view.visible.mtoolbarap_withdraw", "view.visible.mbaritemap_withdraw"));
        // A missing task gives a confirm prompt and opens no form.
        assertEquals("任务不存在，不能查看。 null", at(run("{'params.taskId':'4999'}", "[]"), "view.confirms[0].text", "view.formsShown"));
    }

    @Test
    public void missingTaskPromptClosesThePage() {
        // Confirming the missing-task prompt closes the page.
        JSONObject result = run("{'params.taskId':'4999'}", "[{'type':'confirmCallBack','callbackId':'callBack_withdraw','result':'OK'}]");
        assertEquals("true", at(result, "view.closed"));
    }

    @Test
    public void withdrawTakesTheHandledTaskBackAndClosesThePage() {
        // The file's own events confirm the withdraw, so the second logged call takes task 4001
        // back and the page closes.
        JSONObject result = run("{}", null);
        assertEquals("确定要撤回任务吗？ withdrawTask [4001,null] 任务已成功撤回。 true", at(result, "view.confirms[0].text", "log[1].call", "log[1].args",
                "view.notifications[0].text", "view.closed"));
        // The withdrawn task's participants become 1000, and the execution moves back to submit1.
        assertEquals("1 4001 1000 submit1", at(result, "changed.wf_task.size()", "changed.wf_task[0].id", "changed.wf_task[0].participants",
                "changed.wf_execution[0].currentActivityId"));
    }

    @Test
    public void moreMenuShowsFlowchartPredictionRecordsAndChat() {
        // With the chat flag on, the more menu shows the group discussion but not the review one.
        // The chart, prediction and record forms open in click order, and the chat click sends one
        // client command with one open id.
        JSONObject result = run("{'config':{'workflow.config.yunzhijiaEnable':true}}", "[{'type':'itemClick','key':'mbaritemap_viewflowchart'},"
                + "{'type':'itemClick','key':'mbaritemap_precomputator'},{'type':'itemClick','key':'btnallapprovalrecord'},{'type':'itemClick','key':'groupdiscuss'}]");
        // Only the prediction click sets preComputator true; the chart form gets false.
        assertEquals("true false wf_viewflowchart false true wf_mobilapprovalrecord callYZJApi [\"oz\"]", at(result, "view.visible.groupdiscuss",
                "view.visible.reviewdiscuss", "view.formsShown[1].formId", "view.formsShown[1].customParams.preComputator",
                "view.formsShown[2].customParams.preComputator", "view.formsShown[3].formId", "view.clientCommands[0].command",
                "view.clientCommands[0].args[0].args.openIds"));
    }

    @Test
    public void additionalNotesAreAddedRecalledAndReloaded() {
        // A note is added through the feedback form and reloaded in the callback. Row 0 is then
        // focused and recalled by its id, passed as a string.
        JSONObject result = run("{}", "[{'type':'click','key':'labelap_addfeedback'},{'type':'closedCallBack','actionId':'addfeedbackcallback'},"
                + "{'type':'selectRows','key':'entryentity','focus':0},{'type':'click','key':'btn_feedbackrecall'}]");
        assertEquals("wf_feedbackmobile 3001 deleteFeedbackInfoById [\"61\"] 全部 1 条附加说明 李四 0", at(result, "view.formsShown[1].formId",
                "view.formsShown[1].customParams.processInstanceId", "log[1].call", "log[1].args", "view.texts.labelap_feedbackcount",
                "model.entryentity[0].feedback_username", "model.entryentity[0].textfield_isshowrecall"));
    }

    @Test
    public void tabsLoadOnceUnlessTheUserIsDisabled() {
        // Each tab is selected twice, but the page cache flags make each one load only once.
        String tabs = "[{'type':'tabSelect','key':'tabap','tab':'tab_approvalrecord'},{'type':'tabSelect','key':'tabap','tab':'tab_approvalrecord'},"
                + "{'type':'tabSelect','key':'tabap','tab':'tab_feedback'},{'type':'tabSelect','key':'tabap','tab':'tab_feedback'}]";
        JSONObject result = run("{}", tabs);
        // A single client action and one updated grid show that the second select of each tab
        // skipped the reload.
        assertEquals("1 [\"entryentity\"] 全部 2 条附加说明 1 true true", at(result, "view.clientActions.size()", "view.updated",
                "view.texts.labelap_feedbackcount", "model.entryentity[0].textfield_isshowrecall", "view.pageCache.tab_approvalrecord",
                "view.pageCache.tab_feedback"));
        // A disabled user gets a notice, and the record tab is never marked loaded.
        result = run("{'data.bos_user[0].enable':false}", tabs);
        assertEquals("您的账号已被禁用，不能操作。 null", at(result, "view.notifications[1].text", "view.pageCache.tab_approvalrecord"));
    }

    @Test
    public void closedChildPageClosesThePageOrShowsTheBillForViewing() {
        String closed = "[{'type':'closedCallBack','actionId':'approvalbillcallback'}]";
        // A closed child page closes this page and returns refresh.
        assertEquals("true refresh", at(run("{}", closed), "view.closed", "view.returnData.operation"));
        // In view mode the page stays open and reshows the bill read-only, with withdraw hidden.
        JSONObject result = run("{'params.ado':'view'}", closed);
        assertEquals("null flexpanelap_bill VIEW false", at(result, "view.closed", "view.formsShown[1].targetKey", "view.formsShown[1].status",
                "view.visible.mtoolbarap_withdraw"));
    }
}
