/*
 * Runs the batch force-terminate's task-bar click handler through three setups of the
 * batch-abandon-click run file: an ended task, an ended task with failures, and a task still
 * running. The running case edits one object in place and reruns it. Each later assertion there
 * therefore carries the earlier edits.
 */
package kd.bos.workflow.monitor.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * A click in the task bar on the batch force-terminate of the process-instance list.
 */
public class BatchAbandonTaskClickTest {

    @Test
    public void clickShowsTheOutcomeOrTheProgress() {
        // An ended task with no failure data gives a success note on the view, clears the task,
        // and refreshes the parent once, which is the single true in the array.
        JSONObject ended = Runs.run("batch-abandon-click");
        assertEquals("强制终止成功。", Runs.notes(ended.getJSONObject("view"), "success"));
        assertTrue(ended.getJSONObject("view").getBooleanValue("clearTask"));
        assertEquals("[true]", ended.getJSONObject("parent").getJSONArray("refreshed").toJSONString());

        JSONObject failed = Runs.load("batch-abandon-click");
        // The task data is a JSON string; one failed bill out of a total of 2 makes the click open
        // the wf_errorabondontips form as the first form shown on the view.
        failed.getJSONArray("events").getJSONObject(0).getJSONObject("task").put("data", "{\"errorAbandonProcesses\": [{\"billNo\": \"BX-01\"}], \"total\": 2}");
        assertEquals("wf_errorabondontips", Runs.run(failed).getJSONObject("view").getJSONArray("formsShown").getJSONObject(0).getString("formId"));

        // The replaced events hold a single click on a task whose end flag is false. The click
        // carries the close callback that the progress form must receive.
        JSONObject running = Runs.withEvents(Runs.load("batch-abandon-click"),
                "[{\"type\": \"taskClick\", \"closeCallBack\": \"taskcloseback\", \"task\": {\"end\": false}}]");
        JSONObject progress = Runs.run(running).getJSONObject("parent").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("sch_taskprogress", progress.getString("formId"));
        assertEquals("taskcloseback", progress.getString("closeCallBack"));
        // Once the task reports its progress form as open, a rerun shows no second one on the
        // parent.
        running.getJSONArray("events").getJSONObject(0).getJSONObject("task").put("progressOpen", true);
        assertNull(Runs.run(running).getJSONObject("parent").get("formsShown"));
        // With the opening view marked closed as well, the click gives a message on the view
        // instead of the progress form.
        running.getJSONArray("events").getJSONObject(0).put("parentView", "closed");
        assertEquals("启动任务的页面已经关闭，不能再打开进度界面。", Runs.notes(Runs.run(running).getJSONObject("view"), "message"));
    }
}
