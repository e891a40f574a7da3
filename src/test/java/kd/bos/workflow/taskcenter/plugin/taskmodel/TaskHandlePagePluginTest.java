/*
 * Runs the task-handle run file through PageRuns with small patches and event lists to check how
 * the task handle page opens. It covers the caption and app, the bill shown in its panel,
 * outer-system links, extension events, read-time logging, the missing-task prompt and closing. An
 * empty patch with an empty event list gives the plain to-do case.
 */
package kd.bos.workflow.taskcenter.plugin.taskmodel;

import static kd.bos.workflow.taskcenter.plugin.PageRuns.at;
import static kd.bos.workflow.taskcenter.plugin.PageRuns.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The task handle page wf_taskhandlepage (run file task-handle: to-do task 5001 of
 * bill er_bill 9001, handled task 4001).
 */
public class TaskHandlePagePluginTest {

    /**
     * Patch that switches the run to handled task 4001.
     */
    private static final String HANDLED = "{'params':{'taskId':'4001','type':'handled'}}";

    /**
     * Patch naming a task id that is absent from the run data.
     */
    private static final String MISSING = "{'params':{'taskId':'9999'}}";

    @Test
    public void captionComesFromTheTaskAndTheAppIsWorkflow() {
        assertEquals("张三 - 报销单 wf", at(run("task-handle", "{}", "[]"), "opened.caption", "opened.appId"));
    }

    @Test
    public void billIsShownInThePanelViewOnlyWhenHandledOrTheTaskMissingIsConfirmed() {
        // For to-do task 5001 the bill opens editable in billpageshowpanel under app er, and the
        // toolbar's visibility is never set.
        assertEquals("5001 er_bill billpageshowpanel 9001 er false null", at(run("task-handle", "{}", "[]"), "pageCache.taskId", "formsShown[0].formId",
                "formsShown[0].targetKey", "formsShown[0].pkId", "formsShown[0].customParams.ServiceAppId", "formsShown[0].customParams.onlyView",
                "visible.toolbarap"));
        // A handled task puts the page in VIEW status, hides the toolbar and opens the bill
        // view-only.
        assertEquals("VIEW false true", at(run("task-handle", HANDLED, "[]"), "status", "visible.toolbarap", "formsShown[0].customParams.onlyView"));
        // A missing task hides the toolbar and asks for confirmation with callback
        // callBack_withdraw instead of showing the bill.
        assertEquals("callBack_withdraw 任务不存在，不能查看。 false", at(run("task-handle", MISSING, "[]"), "confirms[0].callbackId", "confirms[0].text",
                "visible.toolbarap"));
        // An apptype given as an array makes initialisation fail, and the failure is reported as a
        // notification.
        assertTrue(at(run("task-handle", "{'params.apptype':[]}", "[]"), "notifications[0].text").startsWith("初始化失败，原因："));
    }

    @Test
    public void outerSystemTaskShowsItsLinkOrTheNoBillLabel() {
        // A crm source loads the task's formServiceLink into the frame and opens no bill form;
        // when that link is null, the no-bill label shows instead.
        assertEquals("https://crm.example/task/5001 null", at(run("task-handle", "{'data.wf_task[0].source':'crm'}", "[]"),
                "frames.billpageshowframe", "formsShown"));
        assertEquals("true", at(run("task-handle", "{'data.wf_task[0].source':'crm','data.wf_task[0].formServiceLink':null}", "[]"),
                "visible.noshowbillpage"));
        assertEquals("https://crm.example/task/4001 null", at(run("task-handle", "{'params':{'taskId':'4001','type':'handled'},'data.wf_hitaskinst[0].source':'crm',"
                + "'data.wf_hitaskinst[0].formServiceLink':'https://crm.example/task/4001'}", "[]"), "frames.billpageshowframe", "visible.noshowbillpage"));
    }

    @Test
    public void extensionsHearTheToDoOrHandledEvent() {
        assertEquals("keyForAfterCreatNewData", at(run("task-handle", "{}", "[]"), "customEvents[0].key"));
        assertEquals("keyForHandledAfterCreatNewData", at(run("task-handle", HANDLED, "[]"), "customEvents[0].key"));
    }

    @Test
    public void readTimeIsRecordedWithTheMessageAndApp() {
        // A leading slash reads from the whole result, here the first logged call and its
        // arguments.
        assertEquals("recordReadTime {\"msgId\":\"m-1\",\"taskId\":5001,\"apptype\":\"wxqyh\"}", at(run("task-handle", "{}", "[]"), "/log[0].args[0]",
                "/log[0].args[1]"));
    }

    @Test
    public void missingTaskPromptClosesThePage() {
        // Cancelling the callBack_withdraw confirmation closes the page and returns a refresh
        // operation.
        assertEquals("true {\"operation\":\"refresh\"}", at(run("task-handle", MISSING,
                "[{'type':'confirmCallBack','callbackId':'callBack_withdraw','result':'Cancel'}]"), "closed", "returnData"));
    }

    @Test
    public void approvalToolbarClickKeepsThePageOpenWithoutError() {
        assertEquals("null null null er_bill", at(run("task-handle", "{}", "[{'type':'itemClick','key':'btn_agree','toolbar':'toolbarap'}]"),
                "/error", "closed", "notifications", "formsShown[0].formId"));
    }

    @Test
    public void closingTheBillClosesThePage() {
        // A null events argument keeps the run file's own events, and with them the page ends up
        // closed.
        assertEquals("true", at(run("task-handle", "{}", null), "closed"));
    }
}
