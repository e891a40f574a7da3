/*
 * Drives the approval-bill run file through the shared runner of the operation-plugin test, each
 * time with a JSON patch and a list of UI events, and checks the resulting view, model, logged
 * calls, changed data and client commands. Each assertion reads several paths at once and compares
 * them to one blank-separated string, so the order of the paths must match the order of the
 * expected words. The feedback configuration fragment is shared by the tests that need the notes
 * tab shown.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPluginTest.at;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * The run file approval-bill with a patch and other events.
 */
public class ApprovalBillPluginTest {

    /**
     * A fragment that goes inside braces of a patch, not a whole JSON object; turning on the
     * feedback tab flag is what makes the notes tab page visible and the notes entry filled in the
     * opening test.
     */
    private static final String FEEDBACK = "'config':{'workflow.config.showTabFeedback':true}";

    /**
     * Every test goes through here, so the run file name is fixed; patch is JSON text merged into
     * that file, and events is a JSON array text of UI events replayed in order.
     */
    private static JSONObject run(String patch, String events) {
        return ApprovalBillOperationPluginTest.run("approval-bill", patch, events);
    }

    @Test
    public void openingShowsTheBillTaskDealRecordAndNotesOrRedirectsAnAuditTask() {
        // With default data the bill form er_bill opens in EDIT status inside flexpanel_yyym with
        // the closing callback approvalbillcallback; the transfer panel shows, its page stays
        // hidden, and no visibility is recorded for the task-deal tab, read as null.
        JSONObject result = run("{" + FEEDBACK + "}", "[]");
        assertEquals("er_bill flexpanel_yyym approvalbillcallback EDIT true false null", at(result, "view.formsShown[0].formId",
                "view.formsShown[0].targetKey", "view.formsShown[0].closeCallBack", "view.formsShown[0].status", "view.visible.flexpanel_transfer",
                "view.visible.flexpanel_transferpage", "view.visible.tabap_taskdeal"));
        // The first client action shows the approval record, and a setCaption command sets the
        // window caption.
        assertEquals("SHOW_APPROVALRECORD true 发票后补 setCaption 张三 - 报销单", at(result, "view.clientActions[0].action", "view.visible.tabpageap_feedback",
                "model.entryentity[0].feedbackmsg.zh_CN", "view.clientCommands[0].command", "view.clientCommands[0].args[0]"));
        // An audit task with its own processing page is redirected: the page id gets a _bac
        // suffix, opens in the current form, and it is the only form shown, so the bill itself is
        // not opened.
        result = run("{'data.wf_task[0].category':'AuditTask','data.wf_task[0].processingPage':'wf_approvalpage'}", "[]");
        assertEquals("wf_approvalpage_bac InCurrentForm 1", at(result, "view.formsShown[0].formId", "view.formsShown[0].showType", "view.formsShown.size()"));
    }

    @Test
    public void missingTaskIsToldAndItsPromptHidesTheFloatMenu() {
        // Task 5999 is not in the run data; the confirm callback event replays the user's answer
        // to the prompt.
        JSONObject result = run("{'params.taskId':'5999'}", "[{'type':'confirmCallBack','callbackId':'callBack_withdraw','result':'OK'}]");
        // A null formsShown shows that nothing is opened once the task is missing.
        assertEquals("任务不存在，不能查看。 false null", at(result, "view.confirms[0].text", "view.visible.floatmenu", "view.formsShown"));
    }

    @Test
    public void floatMenuItemOpensTheSidebarOnItsTab() {
        // The two item clicks run in order and the later one decides the active tab.
        JSONObject result = run("{" + FEEDBACK + "}", "[{'type':'itemClick','key':'floatmenuitem_apprecord'},{'type':'itemClick','key':'floatmenuitem_feedback'}]");
        assertEquals("tabpageap_feedback false true", at(result, "view.activeTab.tabap", "view.visible.floatmenu", "view.visible.flexpanelap"));
        // Without the feedback flag the feedback click does not move the tab, so the record tab
        // from the first click stays active.
        result = run("{}", "[{'type':'itemClick','key':'floatmenuitem_apprecord'},{'type':'itemClick','key':'floatmenuitem_feedback'}]");
        assertEquals("tabpageap_approvalrecord", at(result, "view.activeTab.tabap"));
    }

    @Test
    public void shrinkFoldsTheSidebarIntoTheFloatMenu() {
        // The shrink click only has a sidebar to fold when the record sidebar config is on.
        JSONObject result = run("{'config':{'workflow.config.showRecordSidebar':true}}", "[{'type':'click','key':'shrink'}]");
        assertEquals("true false", at(result, "view.visible.floatmenu", "view.visible.flexpanelap"));
    }

    @Test
    public void transferGoesToTheChosenPersonOrAsksTheDelegatorFirst() {
        // Opens the transfer page, submits once with nobody chosen, which must produce the
        // choose-a-person prompt, then sets person 1002 and an opinion and submits again; the
        // array is left unclosed so callers can append events.
        String transfer = "[{'type':'click','key':'imageap_showtransferpage'},{'type':'click','key':'btnsubmit_transfer'},"
                + "{'type':'propertyChanged','key':'transferto','value':1002},{'type':'propertyChanged','key':'transferopinion','value':'请王五处理'},"
                + "{'type':'click','key':'btnsubmit_transfer'}";
        JSONObject result = run("{}", transfer + "]");
        // log[1] is the transfer call with task 5002, target 1002, the opinion, false and 1001;
        // the task's participants become 1002 and the page closes.
        assertEquals("true 请选择转交人。 taskTransfer [5002,1002,\"请王五处理\",false,1001] 1002 已转交给王五。 true", at(result, "view.visible.flexpanel_transferpage",
                "view.notifications[0].text", "log[1].call", "log[1].args", "changed.wf_task[0].participants", "view.notifications[1].text", "view.closed"));
        // A trustee identity link on task 5002 makes the task delegated, so the second submit asks
        // for confirmation; with one log entry no transfer is made and the page stays open.
        result = run("{'data.wf_identitylink':[{'id':1,'taskId':5002,'type':'trustee','userId':1002}]}", transfer + "]");
        assertEquals("usertaskTranDeleTaskRecall 1 null", at(result, "view.confirms[0].callbackId", "log.size()", "view.closed"));
        // Answering OK to that confirmation lets the transfer go through and close the page.
        result = run("{'data.wf_identitylink':[{'id':1,'taskId':5002,'type':'trustee','userId':1002}]}",
                transfer + ",{'type':'confirmCallBack','callbackId':'usertaskTranDeleTaskRecall','result':'OK'}]");
        assertEquals("taskTransfer true", at(result, "log[1].call", "view.closed"));
    }

    @Test
    public void notesAreSubmittedAndRecalled() {
        // Types a note, submits it, focuses the first row of the notes entry and recalls it.
        JSONObject result = run("{" + FEEDBACK + "}", "[{'type':'propertyChanged','key':'textareafield_feedback','value':'请补发票'},"
                + "{'type':'click','key':'btnsubmit_feedback'},{'type':'selectRows','key':'entryentity','focus':0},{'type':'click','key':'btn_feedbackrecall'}]");
        // Saving is logged with the task id as a string, 3001 and the text; recall deletes note 61
        // by id, and one row remains, showing the submitted text.
        assertEquals("saveFeedbackInfo [\"9001\",3001,\"请补发票\"] deleteFeedbackInfoById [\"61\"] 1 请补发票", at(result, "log[1].call", "log[1].args",
                "log[2].call", "log[2].args", "model.entryentity.size()", "model.entryentity[0].feedbackmsg.zh_CN"));
    }

    @Test
    public void closedBillClosesThePage() {
        // Closing the embedded bill makes the page close itself, cache the close flag and the
        // approval scene, and return a refresh operation.
        JSONObject result = run("{}", "[{'type':'closedCallBack','actionId':'approvalbillcallback'}]");
        assertEquals("true true refresh true", at(result, "view.closed", "view.pageCache.isClose", "view.returnData.operation", "view.pageCache.approvalScene"));
    }
}
