/*
 * Checks the force-terminate opinion dialog in two run files. admin-abandon-api terminates the
 * instance itself, and admin-abandon-opinion returns the opinion to its opener. The API tests
 * cover the permission check, the logged engine calls, the instance state and the notes on the
 * parent. Clearing events leaves only the dialog's opening, which decides whether the sub-process
 * option is visible.
 */
package kd.bos.workflow.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The force-terminate opinion dialog wf_adminabandon_option.
 */
public class AdminAbandonOptionPluginTest {

    @Test
    public void subProcessOptionShowsOnlyForBooleanTrue() {
        // With the run file's own parameter, opening makes the sub-process option visible.
        JSONObject shown = Runs.run(Runs.withEvents(Runs.load("admin-abandon-api"), "[]"));
        assertEquals(Boolean.TRUE, shown.getJSONObject("view").getJSONObject("visible").getBoolean("abandonsubprocflex"));

        JSONObject runFile = Runs.withEvents(Runs.load("admin-abandon-api"), "[]");
        // The text "true" is not the boolean true, so the option is hidden.
        runFile.getJSONObject("params").put("showAbandonSubProcFlex", "true");
        JSONObject hidden = Runs.run(runFile);
        assertEquals(Boolean.FALSE, hidden.getJSONObject("view").getJSONObject("visible").getBoolean("abandonsubprocflex"));
    }

    @Test
    public void apiModeAbortsTheInstanceAndTellsTheParent() {
        JSONObject result = Runs.run("admin-abandon-api");
        JSONArray log = result.getJSONArray("log");
        assertEquals("abandonProcessInstance", log.getJSONObject(0).getString("call"));
        // The engine gets the instance id, the multilingual reason and the mode that aborts the
        // whole tree.
        assertEquals("[5001,{\"zh_CN\":\"单据重复提交\"},\"forceAbortAll\"]", log.getJSONObject(0).getJSONArray("args").toJSONString());
        // The second logged call carries "feiqi" as its third argument.
        assertEquals("feiqi", log.getJSONObject(1).getJSONArray("args").getString(2));
        // The run writes the execution's new state abandoned into the changed data.
        assertEquals("abandoned", result.getJSONObject("changed").getJSONArray("wf_execution").getJSONObject(0).getString("state"));
        assertEquals("强制终止成功。", Runs.notes(result.getJSONObject("parent"), "success"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));
    }

    @Test
    public void apiModeChecksThePermissionOfTheOpeningApp() {
        JSONObject denied = Runs.load("admin-abandon-api");
        // An empty permission list stops the dialog before any engine call, so the page stays open
        // with a tip.
        denied.put("perms", new JSONArray());
        JSONObject result = Runs.run(denied);
        assertEquals("您没有“强制终止流程”的权限。", Runs.notes(result.getJSONObject("view"), "tip"));
        assertTrue(result.getJSONArray("log").isEmpty());
        assertNull(result.getJSONObject("view").get("closed"));

        JSONObject bpm = Runs.load("admin-abandon-api");
        bpm.put("appId", "bpm");
        // Opened from the bpm app, the permission check uses the granted app 194JD185SVFC and the
        // entity wf_execution_tree, not the opening app's own id.
        bpm.put("perms", JSONArray.parseArray("[{\"app\":\"194JD185SVFC\",\"entity\":\"wf_execution_tree\",\"item\":\"/8M3RG6213GO\"}]"));
        JSONArray log = Runs.run(bpm).getJSONArray("log");
        assertEquals("194JD185SVFC", log.getJSONObject(1).getJSONArray("args").getString(0));
        assertEquals("wf_execution_tree", log.getJSONObject(1).getJSONArray("args").getString(1));
    }

    @Test
    public void apiModeEngineErrorIsShownOnTheParent() {
        JSONObject runFile = Runs.load("admin-abandon-api");
        // An unknown instance id makes the engine fail. The error is shown on the parent, and the
        // dialog still closes.
        runFile.getJSONObject("params").put("executionId", 5999);
        JSONObject result = Runs.run(runFile);
        assertEquals("流程实例[5999]不存在。", Runs.notes(result.getJSONObject("parent"), "error"));
        // Only the first logged call is made; the call after the engine call is skipped.
        assertEquals(1, result.getJSONArray("log").size());
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));
    }

    @Test
    public void otherModeReturnsTheOpinion() {
        JSONObject result = Runs.run("admin-abandon-opinion");
        JSONObject returned = result.getJSONObject("view").getJSONObject("returnData");
        // The opinion mode returns the reason as a multilingual value and calls no engine.
        assertEquals("流程配置错误", returned.getJSONObject("abandonMessage").getString("zh_CN"));
        // The radio value 2 counts only while the sub-process option is shown.
        assertFalse(returned.getBooleanValue("abandonMainProcess"));
        assertTrue(result.getJSONArray("log").isEmpty());
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));

        JSONObject shown = Runs.load("admin-abandon-opinion");
        // Showing the option lets the same radio value 2 mark the main process for termination.
        shown.getJSONObject("params").put("showAbandonSubProcFlex", true);
        assertTrue(Runs.run(shown).getJSONObject("view").getJSONObject("returnData").getBooleanValue("abandonMainProcess"));
    }
}
