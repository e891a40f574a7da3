/*
 * Checks the bill-relation graph page by replaying picked events of the bpm-graph run with edited
 * params, then reading what the designer was opened with through GraphRuns.opened and
 * GraphRuns.nodes. Three sources each produce a graph whose JSON or XML is inspected: custom cards
 * passed as billCards, BOTP links for a bill, and a business-flow instance. Error and tip notes
 * cover a cycle, missing data and an unsupported instance. Other tests drive the flowchart
 * drill-down, refresh, layout switch, going back and the custom relation tab.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.args;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.nodes;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.opened;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.pick;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The bill-relation graph page (custom cards, BOTP and business-flow graphs, flowchart mode).
 */
public class BpmFlowViewBillRelationGraphPluginTest {

    /**
     * One er_bill card 9001 with three ap_pay targets; the %s slot appends fields to the third
     * target.
     */
    private static final String CARDS = "[{\"entityNumber\":\"er_bill\",\"businessKey\":\"9001\",\"targets\":[{\"entityNumber\":\"ap_pay\",\"businessKey\":\"8001\"},"
            + "{\"entityNumber\":\"ap_pay\",\"businessKey\":\"8002\"},{\"entityNumber\":\"ap_pay\",\"businessKey\":\"8003\"%s}]}]";

    @Test
    public void customCardsAreCachedAndDrawnWithStacksButNotInACycle() {
        JSONObject run = pick(0);
        // With nothing appended, the three same-entity targets collapse into one stacked node n2.
        // That node keeps the key 8001, and the page cache holds all three ids under
        // stackedBillIds.n2.
        run.getJSONObject("params").put("billCards", String.format(CARDS, ""));
        JSONObject view = view(run);
        JSONObject cache = view.getJSONObject("pageCache");
        assertEquals("true true", cache.getString("horizontal") + " " + cache.getString("relation_graph"));
        assertEquals("n1 bill er_bill 9001 selected, n2 stacked ap_pay 8001, e1 edge n1>n2, ", nodes(view, 0));
        assertEquals("[\"8001\",\"8002\",\"8003\"]", cache.getString("stackedBillIds.n2"));
        // The third target now points back to er_bill 9001, closing a loop. An error note appears,
        // and the first designer open carries the bill_circulaterelation process XML.
        run.getJSONObject("params").put("billCards", String.format(CARDS, ",\"targets\":[{\"entityNumber\":\"er_bill\",\"businessKey\":\"9001\"}]"));
        view = view(run);
        assertEquals("单据关系图数据中存在环路，请检查数据是否正确。", Runs.notes(view, "error"));
        assertTrue(opened(view, 0).getString("graph_xml").contains("process_id=\"bill_circulaterelation\""));
    }

    @Test
    public void botpGraphShowsTheBillsLinksThenTheWholeChainOrTellsThereAreNone() {
        JSONObject run = pick(0, 1);
        run.getJSONObject("params").put("selectedRowData", "{\"primaryKeyValue\":9001}");
        // The selected row is cached as given. The first graph holds the bill and its direct link;
        // the second adds gl_voucher 7001 behind 8001. One data-collection call is logged.
        JSONObject result = Runs.run(run);
        JSONObject view = result.getJSONObject("view");
        assertEquals("{\"primaryKeyValue\":9001}", view.getJSONObject("pageCache").getString("selectedRowData"));
        assertEquals("n1 bill er_bill 9001 selected, n2 bill ap_pay 8001, e1 edge n1>n2, ", nodes(view, 0));
        assertEquals("n1 bill er_bill 9001 selected, n2 bill ap_pay 8001, n3 bill gl_voucher 7001, e1 edge n2>n3, e2 edge n1>n2, ", nodes(view, 1));
        assertEquals("[{\"call\":\"exceutionDataCollection\",\"args\":[\"billRelationGraph\",\"botp\"]}]", result.getString("log"));
        run = pick(0, 1);
        // With bill id 9009 in both events, a tip says there is no relation data and only one
        // control method is sent.
        args(run, 0).put("billId", "9009");
        args(run, 1).put("billId", "9009");
        view = view(run);
        assertEquals("该流程暂无单据关系数据。", Runs.notes(view, "tip"));
        assertEquals(1, view.getJSONArray("controlMethods").size());
    }

    @Test
    public void businessFlowGraphIsTheInstancesProcessOrFailsWithAPlainError() {
        JSONObject run = pick(0, 1);
        // Instance 5001 draws business-flow XML with an edge from er_bill_9001 to ap_pay_8001. The
        // id lands in both the model's procinstid and the page cache.
        args(run, 0).put("procInstId", "5001");
        args(run, 1).put("procInstId", "5001");
        JSONObject result = Runs.run(run);
        String xml = opened(result.getJSONObject("view"), 0).getString("graph_xml");
        assertTrue(xml, xml.contains("<mxCell id=\"flow_2\" parent=\"0\" edge=\"1\" source=\"er_bill_9001\" target=\"ap_pay_8001\"/>"));
        assertEquals(1, result.getJSONObject("view").getJSONArray("controlMethods").size());
        assertEquals("5001 5001", result.getJSONObject("model").getString("procinstid") + " " + result.getJSONObject("view").getJSONObject("pageCache").getString("id"));
        // Instance 5009 yields the error note that the scenario is not supported.
        args(run, 0).put("procInstId", "5009");
        assertEquals("计算上下游单据关系失败，暂不支持当前业务场景。", Runs.notes(view(run), "error"));
    }

    @Test
    public void drillingIntoTheFlowchartShowsTheInstanceAndAdminButtonsUnlessOpenedFromABill() {
        JSONObject run = pick(12, 13);
        // Events 12 and 13 leave relation-graph mode: goback is shown, the suspend bar is hidden,
        // and the second open carries process definition 6001.
        JSONObject view = view(run);
        assertEquals("false", view.getJSONObject("pageCache").getString("relation_graph"));
        assertEquals("true false 6001", view.getJSONObject("visible").getString("goback") + " " + view.getJSONObject("visible").getString("barsuspend") + " "
                + opened(view, 1).getString("procDefId"));
        // Once billId is removed from params, the suspend bar is shown.
        run.getJSONObject("params").remove("billId");
        assertEquals(true, view(run).getJSONObject("visible").getBoolean("barsuspend"));
    }

    @Test
    public void refreshSwitchLayoutAndGobackReloadTheRelationGraph() {
        // Events 10 and 11 redraw the graph horizontally and then vertically. The third control
        // method is showBlock with block false, and the side bar stays hidden.
        JSONObject view = view(pick(10, 11));
        assertTrue(opened(view, 0).getString("graph_json").contains("\"horizontal\":true") && opened(view, 1).getString("graph_json").contains("\"horizontal\":false"));
        assertEquals("showBlock [[{\"block\":false}]] false", view.getJSONArray("controlMethods").getJSONObject(2).getString("method") + " "
                + view.getJSONArray("controlMethods").getJSONObject(2).getString("args") + " " + view.getJSONObject("visible").get("summaryandapproval"));
        // After events 12, 10 and 14: two updates of all, relation_graph back to true, goback and
        // suspend hidden, and the second open again carries graph_json.
        view = view(pick(12, 10, 14));
        assertEquals("[\"*\",\"*\"] true false false", view.getString("updated") + " " + view.getJSONObject("pageCache").getString("relation_graph") + " "
                + view.getJSONObject("visible").get("goback") + " " + view.getJSONObject("visible").get("barsuspend"));
        assertTrue(opened(view, 1).containsKey("graph_json"));
    }

    @Test
    public void customRelationTabOpensItsPageOnce() {
        // Event 3 twice still gives only two shown forms. The second is bpm_customrelation in
        // customrelationtab, with the card's entity and key as params.
        JSONObject view = view(pick(2, 3, 3));
        JSONObject shown = view.getJSONArray("formsShown").getJSONObject(1);
        assertEquals("2 bpm_customrelation customrelationtab {\"entityNumber\":\"er_bill\",\"businessKey\":\"9001\"}",
                view.getJSONArray("formsShown").size() + " " + shown.getString("formId") + " " + shown.getString("targetKey") + " " + shown.getString("customParams"));
    }
}
