/*
 * Runs the transfer-tohandle run file to check two parts of the batch transfer dialog. The person
 * picker filters users by the caller's user type. On confirm, workflow tasks are transferred in
 * one engine call and business tasks in another, an opinion is logged, and merged counts are
 * returned. A run file without a chosen person checks the early stop.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The batch transfer dialog wf_transfertohandletask.
 */
public class WorkflowTransferTohandleTaskPluginTest {

    @Test
    public void personPickerShowsUsersOfTheSameTypeOrIsCancelled() {
        JSONObject f7 = Runs.run("transfer-tohandle").getJSONObject("view").getJSONArray("f7").getJSONObject(0);
        // The user row's usertype 1 becomes the filter usertype = 1, and the picker stays open.
        assertEquals("false [usertype = 1]", f7.getString("cancel") + " " + f7.getString("filters"));
        JSONObject unknownType = Runs.withEvents(Runs.load("transfer-tohandle"), "[{'type':'beforeF7Select','key':'transferto'}]");
        // Removing usertype from the first bos_user row leaves the type unknown, so the picker is
        // cancelled with a tip.
        unknownType.getJSONObject("data").getJSONArray("bos_user").getJSONObject(0).remove("usertype");
        JSONObject view = Runs.run(unknownType).getJSONObject("view");
        assertTrue(view.getJSONArray("f7").getJSONObject(0).getBooleanValue("cancel"));
        assertEquals("无法确定您的人员类型，请及时联系管理员处理。", Runs.notes(view, "tip"));
    }

    @Test
    public void confirmTransfersWorkflowAndBusinessTasksAndMergesTheResults() {
        JSONObject result = Runs.run("transfer-tohandle");
        JSONArray log = result.getJSONArray("log");
        // Tasks 7001 and 7002 go to 2001 with the opinion in one call, while 7003 goes separately
        // through transferBizTask.
        assertEquals("[[7001,7002],2001,\"请李四处理\",true,1001]", log.getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals("transferBizTask [7003]", log.getJSONObject(1).getString("call") + " " + log.getJSONObject(1).getJSONArray("args").getString(0));
        assertEquals("[批量转交：由张三转交给李四，任务编码：[7001, 7002, 7003]]", log.getJSONObject(2).getJSONArray("args").getString(4));
        JSONObject returned = result.getJSONObject("view").getJSONObject("returnData");
        // There are three tasks, two of which succeed and one fails: task 7002 fails because its
        // target is already a handler there, but the title still counts all three.
        assertEquals("2 1 共“转交”3条任务，成功2条，失败1条。 转交", returned.getString("successCount") + " " + returned.getString("failCount")
                + " " + returned.getString("title") + " " + returned.getString("handleName"));
        assertTrue(returned.getString("details").startsWith("失败原因:\r\n李四已是任务[7002]的处理人。"));
        assertEquals("2001", result.getJSONObject("changed").getJSONArray("wf_task").getJSONObject(2).getString("participants"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));

        JSONObject noPerson = Runs.load("transfer-tohandle");
        noPerson.getJSONObject("model").remove("transferto");
        result = Runs.run(noPerson);
        assertEquals("请选择人员。", Runs.notes(result.getJSONObject("view"), "tip"));
        // With no person chosen, nothing is called and the dialog stays open.
        assertTrue(result.getJSONArray("log").isEmpty());
        assertNull(result.getJSONObject("view").get("closed"));
    }
}
