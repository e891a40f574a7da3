/*
 * Checks the process picker that the delegation pages open, using scripted runs of the
 * delegate-procdef scenario and reading the JSON result that Runs.run returns. One run shows the
 * process tree list twice: first embedded in a panel with the opener's preselected rows, then
 * again once the latest-version choice is made. The OK and cancel buttons decide what goes back to
 * the opener and what the parent page cache keeps.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The process picker of the delegation pages.
 */
public class DelegationProcDefPluginTest {

    @Test
    public void theProcessListIsEmbeddedAsPassedAndFollowsTheVersionChoice() {
        JSONArray shown = Runs.run("delegate-procdef").getJSONObject("view").getJSONArray("formsShown");
        assertEquals(2, shown.size());
        JSONObject list = shown.getJSONObject(0);
        assertEquals("wf_processtreelist", list.getString("formId"));
        assertEquals("wf_delegateprocdeflist", list.getString("billFormId"));
        assertEquals("contentpanel", list.getString("targetKey"));
        assertTrue(list.getBooleanValue("multiSelect") && list.getBooleanValue("lookUp"));
        // The opener's preselected ids reach the list unchanged and in their order, and the first
        // showing starts with the version choice off.
        assertEquals("[3001,3002]", list.getJSONArray("selectedRows").toJSONString());
        assertEquals(Boolean.FALSE, list.getJSONObject("customParams").getBoolean("isLatestVersion"));
        // The second showing carries the flag as true, which is how the list follows the version
        // choice.
        assertEquals(Boolean.TRUE, shown.getJSONObject(1).getJSONObject("customParams").getBoolean("isLatestVersion"));
    }

    @Test
    public void okReturnsThePickedRowsAndTellsTheParentTheVersionChoice() {
        JSONObject result = Runs.run("delegate-procdef");
        JSONArray rows = result.getJSONObject("view").getJSONArray("returnData");
        // The rows come back with their primary keys, so the second returned row is 3002, the
        // second preselected id.
        assertEquals(3002L, rows.getJSONObject(1).getLongValue("primaryKeyValue"));
        // The parent's page cache stores the version choice as the string "true", not as a
        // boolean.
        assertEquals("true", result.getJSONObject("parent").getJSONObject("pageCache").getString("isLatestVersion"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));

        JSONObject runFile = Runs.withEvents(Runs.load("delegate-procdef"), "[{type:'click',key:'btnok'}]");
        // With selectedRows removed, OK has nothing to return. It must show a tip and leave closed
        // absent instead of setting it to false.
        runFile.getJSONObject("params").remove("selectedRows");
        JSONObject none = Runs.run(runFile);
        assertEquals("请至少选择一条流程。", Runs.notes(none.getJSONObject("view"), "tip"));
        assertNull(none.getJSONObject("view").get("closed"));

        // Cancel closes the form without writing returnData at all, so the opener gets no rows,
        // not an empty list.
        JSONObject cancelled = Runs.run(Runs.withEvents(Runs.load("delegate-procdef"), "[{type:'click',key:'btncancel'}]"));
        assertTrue(cancelled.getJSONObject("view").getBooleanValue("closed"));
        assertNull(cancelled.getJSONObject("view").get("returnData"));
    }
}
