/*
 * Runs the batch approval page through the shared runner and compares its return data, a JSON
 * summary with success and failure counts and a message per failed task, plus the logged sign and
 * submit calls and changed rows. Each test's failures include the gone task 5009, and signing
 * conditions decide whether the bill to be signed joins the submit.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.taskcenter.plugin.PageRuns.at;
import static kd.bos.workflow.taskcenter.plugin.PageRuns.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The batch approval page wf_approvalpage_batch (run file approval-batch: tasks
 * 5001, 5002 whose bill is to be signed, and 5009, which is gone).
 */
public class ApprovalPageBatchPluginTest {

    /**
     * A click on the OK button, which starts the batch.
     */
    private static final String OK = "[{'type':'click','key':'btnok'}]";

    @Test
    public void opinionDefaultsToTheBatchKind() {
        // Without a batch type the opinion defaults to the agree text; reject sets the reject
        // text.
        assertEquals("同意。", at(run("approval-batch", "{}", "[]"), "/model.msg_approval.zh_CN"));
        assertEquals("驳回", at(run("approval-batch", "{'params.batchoptype':'reject'}", "[]"), "/model.msg_approval.zh_CN"));
    }

    @Test
    public void cancelClosesWithoutReturn() {
        assertEquals("true null", at(run("approval-batch", "{}", "[{'type':'click','key':'btncancel'}]"), "closed", "returnData"));
    }

    @Test
    public void batchIsCompletedAndTasksToSignWithoutSchemeAreLeftOut() {
        // With the second task's control cleared, two tasks succeed and only the missing task
        // fails.
        assertEquals("{\"failedCount\":1,\"opType\":\"approve\",\"successCount\":2,\"failList\":[\"[5009]任务[5009]不存在，可能已被处理。\"]}",
                at(run("approval-batch", "{'data.wf_task[1].control':null}", OK), "returnData"));
        // Without signing schemes bill BX-002 is left out, so only 5001 and 5009 are passed on and
        // the first history task is approved.
        String result = at(run("approval-batch", "{'data.ca_signscheme':[]}", OK), "returnData", "/log[0].args[0]", "/changed.wf_hitaskinst[0].auditType");
        assertEquals("{\"failedCount\":2,\"opType\":\"approve\",\"successCount\":1,\"failList\":[\"[5009]任务[5009]不存在，可能已被处理。\","
                + "\"[BX-002]没有签名方案，不能验证或添加数字签名。\"]} 5001,5009 approve", result);
    }

    @Test
    public void signedBillsAreSavedAndSubmittedOrLeftOutWhenSigningFailed() {
        // The file's own events sign first, store the signature for bill 9002, and submit all
        // three tasks before closing.
        assertEquals("sign 9002 SIG-2 5001,5002,5009 true", at(run("approval-batch", "{}", null), "/log[0].call",
                "/changed.ca_signmessage[0].billId", "/changed.ca_signmessage[0].signText", "/log[2].args[0]", "closed"));
        // A failed signing event drops the signed bill's task from the submit and reports it.
        assertEquals("5001,5009 {\"failedCount\":2,\"opType\":\"approve\",\"successCount\":1,\"failList\":[\"[5009]任务[5009]不存在，可能已被处理。\","
                + "\"[BX-002]签名失败，不能提交。\"]}", at(run("approval-batch", "{'events[1].success':false}", null), "/log[1].args[0]", "returnData"));
    }
}
