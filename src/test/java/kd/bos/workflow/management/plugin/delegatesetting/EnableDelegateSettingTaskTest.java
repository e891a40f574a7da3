/*
 * Exercises the background task that enables chosen delegation settings, and the task click that
 * reacts when the task ends or is still running. The task run writes its per-setting outcomes into
 * its result data as a JSON string. The click run reads that string to build its summary, so the
 * two runs are chained by copying the data from one run file into the other. While the task is
 * still running, the click opens a progress form on the page that started it, and it does this
 * only once.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * Enabling delegation settings in the background, and the task's click.
 */
public class EnableDelegateSettingTaskTest {

    /**
     * Runs the click scenario with the given event list in place of the scenario's own.
     */
    private static JSONObject click(String events) {
        return Runs.run(Runs.withEvents(Runs.load("enable-delegate-click"), events));
    }

    @Test
    public void eachSettingIsEnabledUnlessItRepeatsAnotherOrClosesARing() {
        JSONObject result = Runs.run("enable-delegate-task");
        JSONObject task = result.getJSONArray("results").getJSONObject(0);
        // The fourth progress report must read 66, which is 2 * 100 / 3 in integer arithmetic,
        // with two of the three settings handled.
        assertEquals(66, task.getJSONArray("progress").getJSONObject(3).getIntValue("progress"));
        // The data is a JSON string whose results field is again a JSON string, so it has to be
        // parsed twice.
        JSONArray outcomes = JSON.parseArray(JSON.parseObject(task.getString("data")).getString("results"));
        assertTrue(outcomes.getJSONObject(0).getBooleanValue("success"));
        // The second setting matches one that is already enabled. It fails with the already-exists
        // message instead of being enabled a second time.
        assertEquals("该委托设置已存在，无需重复启用。", outcomes.getJSONObject(1).getString("message"));
        // The first setting, enabled in this run, closes the ring of the third.
        assertEquals("受托人[王五]已直接或间接委托给委托人[张三]，不能形成委托环。", outcomes.getJSONObject(2).getString("message"));
        // Only the setting that was enabled, 4101, reaches the log. Its success text is the fifth
        // argument of the second call.
        assertEquals("[4101]", result.getJSONArray("log").getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals("成功启用id为[4101]的委托", result.getJSONArray("log").getJSONObject(1).getJSONArray("args").getString(4));
        // The enabled setting is written back with status "1".
        assertEquals("1", result.getJSONObject("changed").getJSONArray("wf_delegatesetting").getJSONObject(0).getString("status"));

        // A task stopped by the user still hands what it did to the click, which sums it up.
        JSONObject stopped = Runs.load("enable-delegate-task");
        stopped.getJSONArray("events").getJSONObject(0).put("stop", true);
        String data = Runs.run(stopped).getJSONArray("results").getJSONObject(0).getString("data");
        JSONObject clickRun = Runs.load("enable-delegate-click");
        // The stopped run's data replaces the click scenario's task data, so the summary counts
        // only what the stopped task reported: zero of each.
        clickRun.getJSONArray("events").getJSONObject(0).getJSONObject("task").put("data", data);
        assertEquals("启用：共0条，成功0条，失败0条。\n", Runs.notes(Runs.run(clickRun).getJSONObject("view"), "message"));
    }

    @Test
    public void theEndedTaskShowsTheSummaryWithTheFailuresAndRefreshesTheList() {
        JSONObject result = Runs.run("enable-delegate-click");
        // The summary line ends with a newline. Each failure then follows on its own line, giving
        // its assignor and trustee.
        assertEquals("启用：共3条，成功1条，失败2条。\n委托人:王五 受托人:李四\n委托人:张三 受托人:王五", Runs.notes(result.getJSONObject("view"), "message"));
        JSONObject detail = result.getJSONObject("view").getJSONArray("messageDetails").getJSONObject(0);
        assertEquals("wf_delegatedefeatedinfo", detail.getString("formId"));
        // Failures also add a detail form whose failList parameter holds both failed entries as a
        // JSON array string.
        assertEquals(2, JSON.parseArray(detail.getJSONObject("customParams").getString("failList")).size());
        // Once an ended task is handled, its task is cleared and the parent list is refreshed
        // exactly once.
        assertTrue(result.getJSONObject("view").getBooleanValue("clearTask"));
        assertEquals("[true]", result.getJSONObject("parent").getString("refreshed"));

        // Result data that is not valid JSON counts as nothing done. The summary shows zeros and
        // the parent list is not refreshed.
        result = click("[{type:'taskClick',parentView:'form',task:{end:true,data:{results:'not json'}}}]");
        assertEquals("启用：共0条，成功0条，失败0条。\n", Runs.notes(result.getJSONObject("view"), "message"));
        assertNull(result.getJSONObject("parent").get("refreshed"));
    }

    @Test
    public void aRunningTaskOpensItsProgressOnceWhileItsPageIsOpen() {
        // A task that is still running opens sch_taskprogress on the parent list page, using the
        // caption carried by the event.
        JSONObject result = click("[{type:'taskClick',parentView:'list',caption:'启用委托',task:{end:false}}]");
        JSONObject progress = result.getJSONObject("parent").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("sch_taskprogress", progress.getString("formId"));
        assertEquals("启用委托", progress.getString("caption"));
        assertEquals("[\"parent\"]", result.getJSONObject("view").getString("formActions"));

        // With progressOpen set, the progress form is already showing, so nothing new is opened on
        // the parent.
        result = click("[{type:'taskClick',parentView:'list',task:{end:false,progressOpen:true}}]");
        assertNull(result.getJSONObject("parent").get("formsShown"));

        // When the page that started the task is closed, there is nowhere to show progress, so the
        // user gets a message instead.
        result = click("[{type:'taskClick',parentView:'closed',task:{end:false}}]");
        assertEquals("启动任务的页面已经关闭，不能再打开进度界面。", Runs.notes(result.getJSONObject("view"), "message"));
    }
}
