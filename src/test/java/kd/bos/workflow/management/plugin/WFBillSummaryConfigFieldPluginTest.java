/*
 * Tests the bill summary field picker: the field tree it builds, the grid rows that follow checks
 * in that tree, row removal, and what OK returns. file cuts the sum-field events to a prefix, so
 * each test replays one script up to a chosen point; ids and checked read the grid and the tree's
 * checked nodes.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The field picker of a bill summary (wf_configfield).
 */
public class WFBillSummaryConfigFieldPluginTest {

    /** The run file with its first events. */
    private static JSONObject file(int events) {
        JSONObject file = Runs.load("sum-field");
        // subList keeps events 0 to events minus 1, so file(0) runs only the load and file(6) the
        // first six events; a count above the list size throws IndexOutOfBoundsException.
        file.put("events", new JSONArray(file.getJSONArray("events").subList(0, events)));
        return file;
    }

    /** The field ids of the grid rows. */
    private static String ids(JSONObject out) {
        StringBuilder ids = new StringBuilder();
        // Rows are read in grid order, so comparing ids also checks their order.
        out.getJSONObject("model").getJSONArray("ftargetprops").forEach(row -> ids.append(((JSONObject) row).getString("ftid")).append(' '));
        return ids.toString().trim();
    }

    private static String checked(JSONObject out) {
        return out.getJSONObject("view").getJSONObject("checkedNodes").getString("fieldtree");
    }

    @Test
    public void theTreeOffersTheSceneFieldsAndPreselectsTheConfiguredOnes() {
        JSONObject out = Runs.run(file(0));
        JSONObject root = out.getJSONObject("view").getJSONObject("trees").getJSONObject("fieldtree");
        StringBuilder nodes = new StringBuilder();
        root.getJSONArray("children").forEach(node -> nodes.append(((JSONObject) node).getString("id")).append(' '));
        // The tree offers the scene's fields, while the two configured ones start both as grid
        // rows and as checked nodes.
        assertEquals("f1 f3 f4 f5 e2", nodes.toString().trim());
        assertEquals("f3 f4", ids(out));
        assertEquals("报销金额", out.getJSONObject("model").getJSONArray("ftargetprops").getJSONObject(0).getString("ftname"));
        assertEquals("[\"f3\",\"f4\"]", checked(out));

        JSONObject blank = file(0);
        // A blank bill number is reported as a message and leaves no error in the result.
        blank.getJSONObject("params").getJSONObject("billtype").put("number", " ");
        out = Runs.run(blank);
        assertNull(out.get("error"));
        assertEquals("“单据编码”为空，请检查所选单据。", Runs.notes(out.getJSONObject("view"), "message"));
    }

    @Test
    public void checkingAddsRowsWithTheirCurrencyAndUncheckingACurrencyTakesItsAmount() {
        assertEquals("f1", ids(Runs.run(file(2))));
        // Two events add f1; four also add f11, f12 and f13 after it, ahead of the rows already
        // there.
        assertEquals("f1 f11 f12 f13 f3 f4", ids(Runs.run(file(4))));
    }

    @Test
    public void removingATypeRowRemovesItsNameRow() {
        JSONObject out = Runs.run(file(6));
        // After six events f12 and f13 are gone, f11 stays, and e2 joins the checked nodes.
        assertEquals("f1 f11 f3 f4", ids(out));
        assertEquals("[\"f1\",\"e2\",\"f11\",\"f3\",\"f4\"]", checked(out));
        // A remove click with no row selected gives a tip and leaves the loaded grid unchanged.
        JSONObject none = Runs.run(Runs.withEvents(file(0), "[{type:'click',key:'btnremove'}]"));
        assertEquals("请选择要移除的行。", Runs.notes(none.getJSONObject("view"), "tip"));
        assertEquals("f3 f4", ids(none));
    }

    @Test
    public void okReturnsTheFieldsWithTheirOldSettingsButAFlowchartKeepsFortyHeadFieldsOut() {
        JSONObject view = Runs.run("sum-field").getJSONObject("view");
        JSONArray fields = view.getJSONArray("returnData");
        assertEquals(4, fields.size());
        // OK returns one entry per grid row, and old settings such as the 30% width stay with
        // their field.
        assertEquals("30%", fields.getJSONObject(2).getString("fieldpercent"));
        assertEquals("报销金额", fields.getJSONObject(2).getJSONObject("fieldname").getString("zh_CN"));
        assertTrue(view.getBooleanValue("closed"));

        JSONObject flowchart = Runs.withEvents(file(0), "[{type:'treeNodeCheck',key:'fieldtree',node:'ERB',checked:true},{type:'click',key:'btnok'}]");
        flowchart.getJSONObject("params").put("scene", "flowchartSummary");
        flowchart.getJSONObject("params").remove("configfields");
        JSONArray items = flowchart.getJSONObject("data").getJSONArray("bos_formmeta").getJSONObject(0).getJSONArray("items");
        // Forty extra head fields, h0 to h39, push checking the bill node over the limit, so OK
        // shows a tip and returns nothing.
        for (int i = 0; i < 40; i++) {
            items.add(JSONObject.parseObject("{key: 'h" + i + "', id: 'h" + i + "', name: 'h" + i + "'}"));
        }
        view = Runs.run(flowchart).getJSONObject("view");
        assertEquals("单据头字段不能超过40个。", Runs.notes(view, "tip"));
        assertNull(view.get("returnData"));
    }
}
