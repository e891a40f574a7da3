/*
 * Checks the add-sign button of the PC approval page with run file approval-addsign, a patch and
 * events through the shared page runner; calls passing null instead of events expect results that
 * only the file's own events can produce.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.taskcenter.plugin.PageRuns.at;
import static kd.bos.workflow.taskcenter.plugin.PageRuns.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The add-sign button of the PC approval page (wf_approvalpage_addsign, run file
 * approval-addsign).
 */
public class ApprovalPageAddSignPluginTest {

    /**
     * Closed-callback template for the add-sign dialog; %s receives its return data as JSON text,
     * including the literal null.
     */
    private static final String CLOSED = "[{'type':'closedCallBack','actionId':'showAddSignPageCallBack','returnData':%s}]";

    /**
     * Patch listing the add-sign dialog as an open form under that callback id, used with every
     * closed-callback run.
     */
    private static final String OPEN = "{'openForms':[{'formId':'wf_addsignpage','actionId':'showAddSignPageCallBack'}]}";

    @Test
    public void buttonShowsOnlyForAnAllowedTaskThatIsNotViewOnly() {
        // Visible by default, hidden when the page cache marks the page view-only or the task a
        // coordination.
        assertEquals("true", at(run("approval-addsign", "{}", "[]"), "visible.btnaddsign"));
        assertEquals("false", at(run("approval-addsign", "{'pageCache.onlyView':'true'}", "[]"), "visible.btnaddsign"));
        assertEquals("false", at(run("approval-addsign", "{'pageCache.is_taskcoordinate':'true'}", "[]"), "visible.btnaddsign"));
    }

    @Test
    public void delegatedTaskOpensTheDialogOnOkOrTellsWhyNot() {
        // The file's own events meet a delegated task, confirm it, then open the dialog with the
        // task id and the closing callback.
        assertEquals("addsignDeleTaskRecall wf_addsignpage 5001 showAddSignPageCallBack", at(run("approval-addsign", "{}", null),
                "confirms[0].callbackId", "formsShown[0].formId", "formsShown[0].customParams.taskid", "formsShown[0].closeCallBack"));
        // Each following patch breaks one precondition of this click: no task id, a user who is
        // not a participant, or a suspended task.
        String click = "[{'type':'itemClick','key':'btnaddsign'}]";
        assertEquals("taskID不能为空，不能进行操作。", at(run("approval-addsign", "{'pageCache.taskid':null}", click), "notifications[0].text"));
        assertEquals("您不是当前任务的参与人，不能操作。", at(run("approval-addsign", "{'user':'1003'}", click), "notifications[0].text"));
        assertEquals("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。",
                at(run("approval-addsign", "{'data.wf_task[0].suspensionState':'2'}", click), "notifications[0].text"));
    }

    @Test
    public void addSignClosesThePageOrResetsTheDecision() {
        // The %s left inside receives the add-sign type, 1 or 2, which lead to different outcomes.
        String added = String.format(CLOSED, "{'addsignsucces':'addsignsucces','addsigntype':'%s'}");
        // Type 1 notifies the parent page, sends it an action and closes this page.
        assertEquals("加签成功。 parent true true", at(run("approval-addsign", OPEN, String.format(added, "1")),
                "/parent.notifications[0].text", "formActions[0]", "closed", "pageCache.approvalScene"));
        // Type 2 keeps the page open, caches the add-sign decision, resets auditCacheUnUsable to
        // false and hides the recall-modify button.
        assertEquals("addsign false false null", at(run("approval-addsign", OPEN, String.format(added, "2")),
                "pageCache.addsign", "pageCache.auditCacheUnUsable", "visible.btn_recallmodify", "closed"));
        // Null return data changes nothing.
        assertEquals("null null", at(run("approval-addsign", OPEN, String.format(CLOSED, "null")), "visible.btn_recallmodify", "closed"));
    }
}
