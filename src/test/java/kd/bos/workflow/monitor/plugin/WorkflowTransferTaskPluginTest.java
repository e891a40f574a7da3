/*
 * Runs the reset-participant dialog wf_transfertask from the transfer-task run file; the recorded
 * events open the dialog and confirm it. Tests vary params (hasYzjTask, userId, currentNode),
 * empty the event list, or remove perms. They then check which of the touser and yunzhijiatouser
 * pickers is visible, the reset call and its log line, the changed wf_task participants, and the
 * data returned when the dialog closes.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The reset-participant dialog wf_transfertask.
 */
public class WorkflowTransferTaskPluginTest {

    @Test
    public void pickersOfferOutsideUsersAndThePassedUsersAreFilledIn() {
        JSONObject result = Runs.run("transfer-task");
        JSONArray f7 = result.getJSONObject("view").getJSONArray("f7");
        // Both pickers are configured to offer every external user type.
        assertEquals("all", f7.getJSONObject(0).getJSONObject("customParams").getString("externalUserType"));
        assertEquals("all", f7.getJSONObject(1).getJSONObject("customParams").getString("externalUserType"));
        // By default only touser shows, and its entries are filled from the passed users.
        assertEquals("{\"touser\":true,\"yunzhijiatouser\":false}", result.getJSONObject("view").getJSONObject("visible").toJSONString());
        assertEquals("李四", result.getJSONObject("model").getJSONArray("touser").getJSONObject(1).getJSONObject("fbasedataid").getString("name"));

        // With an empty event list the run does not reach the confirm; hasYzjTask true then
        // switches the visible picker to yunzhijiatouser.
        JSONObject yzj = Runs.withEvents(Runs.load("transfer-task"), "[]");
        yzj.getJSONObject("params").put("hasYzjTask", true);
        result = Runs.run(yzj);
        assertEquals("{\"touser\":false,\"yunzhijiatouser\":true}", result.getJSONObject("view").getJSONObject("visible").toJSONString());

        // Opened from a Yunzhijia task node (no hasYzjTask, no users passed) the Yunzhijia picker shows.
        JSONObject node = Runs.withEvents(Runs.load("transfer-task"), "[]");
        node.getJSONObject("params").remove("hasYzjTask");
        node.getJSONObject("params").remove("userId");
        node.getJSONObject("params").put("currentNode", "YunzhijiaTask");
        result = Runs.run(node);
        assertEquals("{\"touser\":false,\"yunzhijiatouser\":true}", result.getJSONObject("view").getJSONObject("visible").toJSONString());
    }

    @Test
    public void confirmResetsTheParticipantsAndReturnsTheResult() {
        JSONObject result = Runs.run("transfer-task");
        JSONArray log = result.getJSONArray("log");
        // The reset call gets task 7001, the user ids as the comma-terminated string 2001,2002,
        // the localized reason, and true.
        assertEquals("[\"7001\",\"2001,2002,\",{\"zh_CN\":\"请改由张三、李四处理\"},true]", log.getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals("将任务 [7001] 的参与人重新设置为：张三,李四, [2001,2002,]", log.getJSONObject(1).getJSONArray("args").getString(4));
        // The changed task stores the participant ids without the trailing comma.
        assertEquals("2001,2002", result.getJSONObject("changed").getJSONArray("wf_task").getJSONObject(0).getString("participants"));
        // Closing returns a title with the success text, and the dialog is marked closed.
        assertEquals("重新设置参与人成功。", result.getJSONObject("view").getJSONObject("returnData").getString("title"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));

        // From a Yunzhijia task node the one picked person is taken.
        JSONObject yzj = Runs.load("transfer-task");
        yzj.getJSONObject("params").put("currentNode", "YunzhijiaTask");
        // At a YunzhijiaTask node only the first user, 2001, is passed, still comma-terminated.
        assertEquals("2001,", Runs.run(yzj).getJSONArray("log").getJSONObject(0).getJSONArray("args").getString(1));
    }

    @Test
    public void noPersonOrNoPermissionStops() {
        JSONObject noPerson = Runs.load("transfer-task");
        // Without userId nobody is picked: a "select a person" tip, no logged call, and the dialog
        // stays open.
        noPerson.getJSONObject("params").remove("userId");
        JSONObject result = Runs.run(noPerson);
        assertEquals("请选择人员。", Runs.notes(result.getJSONObject("view"), "tip"));
        assertTrue(result.getJSONArray("log").isEmpty());
        assertNull(result.getJSONObject("view").get("closed"));

        JSONObject noPerm = Runs.load("transfer-task");
        // Removing perms entirely also refuses the reset; the refusal is logged with an
        // unauthorized-access message as its fifth argument.
        noPerm.remove("perms");
        result = Runs.run(noPerm);
        assertEquals("您没有“任务监控”的“重新设置参与人”权限。", Runs.notes(result.getJSONObject("view"), "tip"));
        assertEquals("越权访问:无“任务监控”的“重新设置参与人”权限，请联系管理员", result.getJSONArray("log").getJSONObject(0).getJSONArray("args").getString(4));
    }
}
