/*
 * Tests the batch setting of general properties on wf_generalpropertylist through recorded runs.
 * tpl-general-fill fills the grid, tpl-general-set edits properties and clicks set, and
 * tpl-general-done reports a finished job. The set run's log fixes the call order the plug-in must
 * keep: lock, dispatch, then release. The failure variants check that each guard ends the flow
 * with a tip and starts no job.
 */
package kd.bos.workflow.design.batchsetting.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * Batch setting of general properties on the list wf_generalpropertylist.
 */
public class WorkflowGeneralPropertyListPluginTest {

    /** The view after the click on btnset of the set run with its events up to the click. */
    private static JSONObject clickSet(JSONObject runFile) {
        // Removing index 3 shifts any later events down and leaves the run ending at the set
        // click. The run file needs at least four events.
        runFile.getJSONArray("events").remove(3);
        return Runs.run(runFile).getJSONObject("view");
    }

    @Test
    public void gridListsTheGeneralPropertiesOfTheWorkflowModel() {
        JSONArray rows = Runs.run("tpl-general-fill").getJSONObject("model").getJSONArray("entryentity");
        assertEquals(2, rows.size());
        // Each row carries the display name, the stencil types the property applies to, its
        // current value, its key and its group.
        assertEquals("{\"propertyname\":\"允许转交\",\"stenciltypes\":\"UserTask,AuditTask\",\"propertyvalue\":\"donothing\","
                + "\"property\":\"allowTransfer\",\"group\":\"auditAllowedOperation\"}", rows.getJSONObject(0).toJSONString());
    }

    @Test
    public void batchSetLocksAndDispatchesTheChangedProperties() {
        JSONObject result = Runs.run("tpl-general-set");
        JSONArray log = result.getJSONArray("log");
        // Log positions fix the order: the lock comes first, the dispatch second, the release at
        // index 3, and a call whose fifth arg is the operation caption at index 4.
        assertEquals("requireBatchSettingMutexLock", log.getJSONObject(0).getString("call"));
        // Each changed property is keyed group.property with its new value; a false value is still
        // sent.
        assertEquals("{\"auditAllowedOperation.allowTransfer\":true,\"auditAllowedOperation.allowAddSign\":false}",
                log.getJSONObject(1).getJSONArray("args").getJSONObject(1).toJSONString());
        assertEquals("releaseBatchSettingMutexLock", log.getJSONObject(3).getString("call"));
        assertEquals("流程通用属性批量设置", log.getJSONObject(4).getJSONArray("args").getString(4));
        JSONObject job = result.getJSONObject("view").getJSONArray("jobs").getJSONObject(0);
        // The job covers the selected ids 301 and 302 and names ProcessInfoInitializeTaskClick as
        // its click class.
        assertEquals("[301,302]", job.getJSONObject("params").getJSONArray("ids").toJSONString());
        assertEquals(ProcessInfoInitializeTaskClick.class.getName(), job.getString("clickClass"));

        JSONObject denied = Runs.load("tpl-general-set");
        // An empty perms array stops the click with the no-permission tip.
        denied.put("perms", new JSONArray());
        assertEquals("您没有“批量修改”的权限。", Runs.notes(clickSet(denied), "tip"));
        JSONObject none = Runs.load("tpl-general-set");
        none.remove("list");
        assertEquals("请选择要批量设置的流程或方案。", Runs.notes(clickSet(none), "tip"));
        JSONObject unchanged = Runs.load("tpl-general-set");
        // Removing the first two events drops the property edits. With nothing changed, a tip asks
        // for edits and no confirm is raised.
        unchanged.getJSONArray("events").remove(0);
        unchanged.getJSONArray("events").remove(0);
        JSONObject view = Runs.run(unchanged).getJSONObject("view");
        assertEquals("请在“可快速设置的常用属性”中修改要批量设置的属性。", Runs.notes(view, "tip"));
        assertNull(view.get("confirms"));

        JSONObject locked = Runs.load("tpl-general-set");
        // A mutex row for batch_setting_properties held by user 1002 stops the set with the busy
        // tip. No job starts and nothing is logged, not even the lock request.
        locked.getJSONObject("data").put("wf_batchsettingmutex", JSONArray.parseArray("[{\"id\": \"batch_setting_properties\", \"userid\": 1002}]"));
        result = Runs.run(locked);
        assertEquals("已有批量设置任务正在执行，请稍后再试。", Runs.notes(result.getJSONObject("view"), "tip"));
        assertNull(result.getJSONObject("view").get("jobs"));
        assertEquals(0, result.getJSONArray("log").size());
    }

    @Test
    public void finishedJobReportsSuccessAndRefreshesOrShowsTheFailure() {
        JSONObject view = Runs.run("tpl-general-done").getJSONObject("view");
        assertEquals("操作成功。", Runs.notes(view, "success"));
        assertEquals("[\"refresh\"]", view.getJSONArray("invokedOperations").toJSONString());

        JSONObject missing = Runs.load("tpl-general-done");
        // Adding 303 to the selection makes the finished job report an error naming it and skip
        // the refresh.
        missing.getJSONObject("list").put("selected", JSONArray.parseArray("[301, 303]"));
        view = Runs.run(missing).getJSONObject("view");
        assertEquals("操作失败，原因：“流程[303]不存在”。", Runs.notes(view, "error"));
        assertNull(view.get("invokedOperations"));
    }
}
