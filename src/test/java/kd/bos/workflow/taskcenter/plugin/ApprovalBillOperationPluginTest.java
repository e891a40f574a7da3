/*
 * Checks the bill that the PC user-task page shows. Each test loads the approval-bill run file,
 * patches values by JSONPath, optionally replaces events, and compares several result paths joined
 * by spaces. The bill's after-operation event completes the user task and closes both pages. A
 * failed or non-node operation leaves them open. The before-operation events cover cancelling
 * under suspension and reopening for editing.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.host.Runs;

/**
 * The bill that the PC user-task page wf_approvalbill shows (er_bill, with ApprovalBillOperationPlugin)
 * runs the node's operations and closes; the run file approval-bill with a patch (path: value) and other events.
 */
public class ApprovalBillOperationPluginTest {

    /**
     * Shared with the mobile test. Each patch key is a path under the run file's root, set with
     * JSONPath. A null events value keeps the file's own events.
     */
    static JSONObject run(String file, String patch, String events) {
        JSONObject run = Runs.load(file);
        JSON.parseObject(patch).forEach((path, value) -> JSONPath.set(run, "$." + path, value));
        return Runs.run(events == null ? run : Runs.withEvents(run, events));
    }

    /** The values at the paths of the result, joined by spaces. */
    static String at(JSONObject result, String... paths) {
        StringBuilder values = new StringBuilder();
        for (String path : paths) {
            // Missing values print as "null", so a result with only view.closed true reads "true
            // null" for the paths view.closed and view.formsShown.
            values.append(values.length() == 0 ? "" : " ").append(JSONPath.eval(result, "$." + path));
        }
        return values.toString();
    }

    /**
     * more is spliced in after the operation, starting with a comma, for example
     * ",'success':false".
     */
    private static String after(String operation, String more) {
        return "[{'page':'er_bill','type':'afterDoOperation','operation':'" + operation + "'" + more + "}]";
    }

    @Test
    public void nodeOperationCompletesTheUserTaskAndClosesBillAndPage() {
        // The node operation submit is allowed and completes task 5002 for bill 9001. The history
        // and next task audit1 with participant 1000 are written.
        JSONObject result = run("approval-bill", "{}", null);
        assertEquals("submit: allowed completeUserTaskById [5002,\"9001\"] 5002 audit1 1000", at(result, "pages.er_bill.operations[0]",
                "log[1].call", "log[1].args", "changed.wf_hitaskinst[0].id", "changed.wf_task[0].taskDefinitionKey", "changed.wf_task[0].participants"));
        // The bill and the page close; the page cache records the close and the approval scene,
        // and the page returns refresh.
        assertEquals("true true true true refresh", at(result, "pages.er_bill.closed", "view.closed", "view.pageCache.isClose",
                "view.pageCache.approvalScene", "view.returnData.operation"));
        // A failed submit logs one call and closes nothing.
        result = run("approval-bill", "{}", after("submit", ",'success':false"));
        assertEquals("1 null null null", at(result, "log.size()", "pages.er_bill.closed", "view.pageCache.isClose", "view.pageCache.approvalScene"));
        // save is not the node's operation, so the task stays open and the approval scene is
        // marked false.
        result = run("approval-bill", "{}", after("save", ""));
        assertEquals("1 null false", at(result, "log.size()", "pages.er_bill.closed", "view.pageCache.approvalScene"));
        // With submitandnew as the node operation, the task completes for the new bill id 9002,
        // but neither page closes.
        result = run("approval-bill", "{'data.wf_processdefinition[0].elements[0].operationStr':'submitandnew'}", after("submitandnew", ",'pkIds':[9002]"));
        assertEquals("[5002,\"9002\"] null null false", at(result, "log[1].args", "pages.er_bill.closed", "view.pageCache.isClose",
                "view.pageCache.approvalScene"));
    }

    @Test
    public void openManualSuspensionOfTheNodeCancelsItsOperation() {
        // A suspension with no undo time is still open, so the submit is cancelled with a notice
        // on the bill.
        JSONObject result = run("approval-bill", "{'data.wf_durationdetail[0].undosuspendtime':null}",
                "[{'page':'er_bill','type':'beforeDoOperation','operation':'submit'}]");
        assertEquals("submit: cancelled 该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", at(result, "pages.er_bill.operations[0]",
                "pages.er_bill.notifications[0].text"));
    }

    @Test
    public void unsubmitOnTheApplicantsBillOpensItForEditing() {
        // Unsubmit on a to-apply task opens the page form in view status and reopens the bill for
        // editing.
        JSONObject result = run("approval-bill", "{'params.type':'toApply'}", "[{'page':'er_bill','type':'beforeDoOperation','operation':'unsubmit'}]");
        assertEquals("VIEW EDIT", at(result, "view.formsShown[0].status", "pages.er_bill.status"));
    }

    @Test
    public void billClosedOutsideTheApprovalClosesThePageWithoutApprovalScene() {
        JSONObject result = run("approval-bill", "{}", "[{'page':'er_bill','type':'close'}]");
        // The plug-in marks approvalScene "false", which the page's close then clears (an unmarked page gets "true").
        assertEquals("true true null 1", at(result, "view.closed", "view.pageCache.isClose", "view.pageCache.approvalScene", "log.size()"));
    }
}
