/*
 * Drives the failed-job list through recorded run files and checks row clicks, delete and handle.
 * Each test loads a named run file with Runs.load or Runs.run, may edit it (drop pageCache, empty
 * perms, remove the list selection, swap in a click event), runs it, and reads the view, log and
 * changed sections of the result. An empty perms array is how every refusal path here is reached.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The failed-job list wf_failedjob.
 */
public class WorkflowFailedJobListPluginTest {

    /**
     * Event list holding one click on btndelete; the denied and no-selection runs use it so the
     * run starts at that click.
     */
    private static final String CLICK_DELETE = "[{\"type\": \"itemClick\", \"key\": \"btndelete\"}]";

    @Test
    public void rowClickLocksTheButtonsOnlyInTheArchiveDatabase() {
        // The recorded archive run disables both btndelete and btnhandle.
        JSONObject archive = Runs.run("failedjob-archive").getJSONObject("view").getJSONObject("enable");
        assertFalse(archive.getBooleanValue("btndelete"));
        assertFalse(archive.getBooleanValue("btnhandle"));

        JSONObject runFile = Runs.load("failedjob-archive");
        // Without pageCache the same run enables btnhandle, so the lock depends on what the page
        // cache holds.
        runFile.remove("pageCache");
        assertTrue(Runs.run(runFile).getJSONObject("view").getJSONObject("enable").getBooleanValue("btnhandle"));
    }

    @Test
    public void deleteRemovesTheSelectedJobsAfterTheConfirm() {
        JSONObject result = Runs.run("failedjob-delete");
        JSONObject view = result.getJSONObject("view");
        assertEquals("delete", view.getJSONArray("confirms").getJSONObject(0).getString("callbackId"));
        // The first log entry holds the delete call's arguments: the selected job ids 801 and 802,
        // then a string value passed alongside them.
        assertEquals("[[801,802],\"a479ec06000000ac\"]", result.getJSONArray("log").getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals(1, result.getJSONObject("changed").getJSONArray("wf_failedjob").size());
        assertEquals("删除成功。", Runs.notes(view, "success"));
        assertEquals("[\"billlistap\"]", view.getJSONArray("refreshed").toJSONString());

        JSONObject denied = Runs.withEvents(Runs.load("failedjob-delete"), CLICK_DELETE);
        denied.put("perms", new JSONArray());
        result = Runs.run(denied);
        assertEquals("您没有“异常待办任务”的“删除”权限。", Runs.notes(result.getJSONObject("view"), "tip"));
        // The third argument of the refusal's log entry names the button that failed its
        // permission check.
        assertEquals("btndelete", result.getJSONArray("log").getJSONObject(0).getJSONArray("args").getString(2));
        assertNull(result.getJSONObject("view").get("confirms"));

        JSONObject none = Runs.withEvents(Runs.load("failedjob-delete"), CLICK_DELETE);
        // Removing the list section leaves nothing selected, which yields the "select data to run"
        // tip instead of a confirm.
        none.remove("list");
        assertEquals("请选择要执行的数据。", Runs.notes(Runs.run(none).getJSONObject("view"), "tip"));
    }

    @Test
    public void handleReportsEachFailedJob() {
        JSONObject result = Runs.run("failedjob-handle");
        // Two jobs are handled and one fails, so the summary counts 2, 1 and 1 and then adds one
        // line for each failure.
        assertEquals("处理：共2条，成功1条，失败1条。\n异常任务[802]的流程实例[5009]已不存在。", Runs.notes(result.getJSONObject("view"), "message"));
        assertEquals(802, result.getJSONObject("changed").getJSONArray("wf_failedjob").getJSONObject(0).getIntValue("id"));
        assertTrue(result.getJSONObject("view").getBooleanValue("selectionCleared"));

        JSONObject one = Runs.load("failedjob-handle");
        // With only job 801 selected, the summary becomes a plain success note, and the same text
        // is the fifth argument of the second log entry.
        one.put("list", JSONObject.parseObject("{\"selected\": [801]}"));
        result = Runs.run(one);
        assertEquals("处理成功。", Runs.notes(result.getJSONObject("view"), "success"));
        assertEquals("处理成功。", result.getJSONArray("log").getJSONObject(1).getJSONArray("args").getString(4));

        JSONObject denied = Runs.load("failedjob-handle");
        denied.put("perms", new JSONArray());
        result = Runs.run(denied);
        assertEquals("您没有“异常待办任务”的“处理”权限。", Runs.notes(result.getJSONObject("view"), "tip"));
        // A refused handle never refreshes the list.
        assertNull(result.getJSONObject("view").get("refreshed"));
    }
}
