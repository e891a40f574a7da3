/*
 * Checks the custom relation tab of the bill relation graph through the bpm_customrelation page.
 * Each relation type forms a group that shows three bill cards and a "显示更多" link; clicking it
 * swaps the link for the remaining cards and a "查看全部" link, and that link opens the bill list in
 * the parent with every related id. No related bills, missing params or a model with an unknown
 * relation type each lead to their own empty or error state.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.controls;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The custom relations of a selected bill, in the graph's tab.
 */
public class BpmBillRelationGraphCustomRelationPluginTest {

    private static JSONObject page(JSONObject result) {
        // The child page's state is read from the run result under its form id.
        return result.getJSONObject("pages").getJSONObject("bpm_customrelation");
    }

    @Test
    public void eachTypeShowsThreeCardsThenMoreThenTheListOfAll() {
        JSONObject result = Runs.run(pick(2, 3, 4, 5));
        JSONArray groups = page(result).getJSONObject("controlMetadata").getJSONObject("mainpanel").getJSONArray("items");
        // The group container holds the first three cards, FK-01 to FK-03, then the more link.
        assertEquals("advconap1[container-1001[flexpanelap2[付款单 FK-01 自定义关联] flexpanelap6[付款单 FK-02 自定义关联] flexpanelap10[付款单 FK-03 自定义关联] "
                + "morelink-1001[显示更多]]]", controls(groups));
        // The group caption carries the related bill count, 11.
        assertEquals("合同关联 (11)", groups.getJSONObject(0).getString("name"));
        JSONArray changes = page(result).getJSONArray("containerChanges");
        // The first change removes the more link; the second adds the other cards, FK-04 to FK-10,
        // that is 11 minus 3 = 8 cards in all with FK-03 already shown… no: 7 cards plus the
        // view-all link.
        assertEquals("[\"morelink-1001\"]", changes.getJSONObject(0).getString("deleted"));
        String added = controls(changes.getJSONObject(1).get("added"));
        assertEquals(true, added.startsWith("flexpanelap15[付款单 FK-04 自定义关联]") && added.endsWith("FK-10 自定义关联] alllink-1001[查看全部]"));
        JSONObject list = result.getJSONObject("parent").getJSONArray("formsShown").getJSONObject(0);
        // The view-all list opens ap_pay with its caption and all 11 ids to show.
        assertEquals("ap_pay 付款单列表 11", list.getString("billFormId") + " " + list.getString("caption") + " " + list.getJSONArray("linkQueryPkIds").size());
    }

    @Test
    public void withoutBillsParamsOrAValidTypeThePageSaysSo() {
        JSONObject run = pick(2, 3, 4);
        // With contract number HT-9 no bill is related, so the tab shows only the empty-data image
        // panel.
        run.getJSONObject("data").getJSONArray("er_bill").getJSONObject(0).put("contractno", "HT-9");
        JSONObject result = Runs.run(run);
        assertEquals("flexpanelap1[flexpanelap2[imageap3 暂无数据]]", controls(page(result).getJSONObject("controlMetadata").getJSONObject("mainpanel").get("items")));
        // Without event 2 the page builds no controls at all.
        assertNull(page(Runs.run(pick(3, 4))).get("controlMetadata"));
        run = pick(2, 3, 4);
        // An enabled model of relation type dept is added to the data.
        run.getJSONObject("data").getJSONArray("bpm_billrelationmodel").add(JSON.parseObject(
                "{\"id\": 3, \"enable\": \"1\", \"relationtype\": \"dept\", \"srcbill\": \"er_bill\", \"targetbill\": \"ap_pay\"}"));
        result = Runs.run(run);
        // That model makes loading fail with the config error note and one form action on the
        // page.
        assertEquals("加载失败，请检查单据关系配置。", Runs.notes(result.getJSONObject("view"), "error"));
        assertEquals(1, page(result).getJSONArray("formActions").size());
    }
}
