/*
 * Checks the stacked-bills page that event 7 opens and event 8 fills, by flattening its
 * runtime-built controls to text and reading the list form it asks its parent to show. Edited
 * copies of the run cover reselection, a field rule that masks the amount, a short bill list
 * without the see-all link, and an empty list that builds no controls.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.args;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.controls;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The bills of a stacked card, in the graph's side bar.
 */
public class BpmBillRelationGraphViewStackedBillPluginTest {

    /**
     * The result of the stacked-bills form, found under pages by its form id.
     */
    private static JSONObject page(JSONObject result) {
        return result.getJSONObject("pages").getJSONObject("bpm_viewstackedbills");
    }

    @Test
    public void aStackedGroupShowsItsSummaryTenCardsAndTheListOfAll() {
        // The prefix holds the summary (¥115.50 over 11 bills) and the first card. The suffix
        // holds card FK-10 and the see-all link, so the cards stop at ten even though there are
        // eleven bills.
        JSONObject result = Runs.run(pick(7, 8));
        String panels = controls(page(result).getJSONObject("controlMetadata").getJSONObject("mainpanel").get("items"));
        assertTrue(panels, panels.startsWith("flexpanelap1[flexpanelap2[汇总摘要信息 总金额 ¥115.50 单据数 11]] flexpanelap6[付款单 FK-01 自定义关联]"));
        assertTrue(panels, panels.endsWith("[付款单 FK-10 自定义关联] alllink-stacked[查看全部]"));
        JSONObject list = result.getJSONObject("parent").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("ap_pay 付款单列表 11", list.getString("billFormId") + " " + list.getString("caption") + " " + list.getJSONArray("linkQueryPkIds").size());
        JSONObject reselected = pick(7, 8, 9);
        // Appending events 7 and 8 after 7, 8, 9 shows the page again: the parent now holds two
        // shown forms and the page is not marked closed.
        reselected.getJSONArray("events").addAll(pick(7, 8).getJSONArray("events"));
        JSONObject again = Runs.run(reselected);
        assertEquals("2 null", again.getJSONObject("parent").getJSONArray("formsShown").size() + " " + page(again).get("closed"));
        JSONObject run = pick(7, 8);
        // A perm_fieldrule row that bars reading amount on ap_pay for user 1 masks the total as
        // ******. Only two bill ids are left, so no see-all link is built.
        run.getJSONObject("data").put("perm_fieldrule", JSON.parseArray("[{\"id\": 1, \"user\": 1, \"entity\": \"ap_pay\", \"cannotread\": [\"amount\"]}]"));
        args(run, 0).put("billIds", new JSONArray(JSON.parseArray("[\"8001\", \"8002\"]")));
        panels = controls(page(Runs.run(run)).getJSONObject("controlMetadata").getJSONObject("mainpanel").get("items"));
        assertTrue(panels, panels.startsWith("flexpanelap1[flexpanelap2[汇总摘要信息 总金额 ****** 单据数 2]]") && !panels.contains("alllink"));
        // With no bill ids, the page builds no control metadata.
        args(run, 0).put("billIds", new JSONArray());
        assertNull(page(Runs.run(run)).get("controlMetadata"));
    }
}
