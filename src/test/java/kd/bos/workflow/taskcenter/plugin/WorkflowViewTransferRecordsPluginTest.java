/*
 * Runs the view-records run file opened on the transfer history form for a chosen user and
 * coordinate flag. It reads the taskhandlelogentity rows as transferor>transferee, message and
 * time.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The transfer history wf_viewtransferrecord (run view-records, opened on that form).
 */
public class WorkflowViewTransferRecordsPluginTest {

    private static JSONObject run(String userId, boolean coordinate) {
        // The events are cleared so that only the form's opening runs; userId and coordinate go
        // into params, where the form reads them.
        JSONObject runFile = Runs.withEvents(Runs.load("view-records"), "[]");
        runFile.put("form", "wf_viewtransferrecord");
        runFile.getJSONObject("params").put("userId", userId);
        runFile.getJSONObject("params").put("coordinate", coordinate);
        return Runs.run(runFile);
    }

    private static String row(JSONArray rows, int i) {
        JSONObject row = rows.getJSONObject(i);
        return row.getString("transferor") + ">" + row.getString("transferee") + " " + row.getString("message") + " " + row.getString("timefield");
    }

    @Test
    public void showsTheTransfersThroughTheUserOrTellsThereAreNone() {
        JSONArray rows = run("2003", false).getJSONObject("model").getJSONArray("taskhandlelogentity");
        assertEquals(2, rows.size());
        assertEquals("张三>李四 出差 2024-04-30 08:00:00", row(rows, 0));
        assertEquals("李四>王五 请王五审 2024-04-30 09:00:00", row(rows, 1));
        rows = run("2003", true).getJSONObject("model").getJSONArray("taskhandlelogentity");
        // In coordinate mode only the transfer to 王五 is listed; if more than one row came back, a
        // plus sign would be appended and the assert would fail.
        assertEquals("李四>王五 请王五协办 2024-05-01 09:30:00", row(rows, 0) + (rows.size() == 1 ? "" : " +"));
        // User 2004 takes part in no transfer, so the grid stays empty and a tip explains why.
        JSONObject none = run("2004", false);
        assertEquals("该转交任务可能已经被撤回，或该流程已在10天前结束，转交历史被清空，不支持查看。", Runs.notes(none.getJSONObject("view"), "tip"));
        assertEquals(0, none.getJSONObject("model").getJSONArray("taskhandlelogentity").size());
    }
}
