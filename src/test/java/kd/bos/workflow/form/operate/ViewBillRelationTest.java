/*
 * Tests the bill relation graphs opened from a list and from a bill. graphs runs a prepared file
 * and reduces each shown form to one token, and list loads the list fixture with a given selection
 * and events.
 */
package kd.bos.workflow.form.operate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The bill relation graph from a list and from a bill.
 */
public class ViewBillRelationTest {

    /** graphMode, procInstId or entryIds, and businessKey of each graph shown. */
    private static String graphs(JSONObject run) {
        JSONArray shown = Runs.run(run).getJSONObject("view").getJSONArray("formsShown");
        StringBuilder graphs = new StringBuilder();
        // A run that shows no form yields an empty string.
        for (int i = 0; shown != null && i < shown.size(); i++) {
            JSONObject params = shown.getJSONObject(i).getJSONObject("customParams");
            // Each token is graphMode, then procInstId or entryIds when present, a colon and
            // businessKey, as in process901:5001 or botp[11]:5001.
            graphs.append(params.getString("graphMode")).append(params.containsKey("procInstId") ? params.get("procInstId") : "")
                    .append(params.containsKey("entryIds") ? params.get("entryIds") : "").append(':').append(params.getString("businessKey")).append(' ');
        }
        return graphs.toString().trim();
    }

    private static JSONObject list(String selected, String events) {
        JSONObject run = Runs.withEvents(Runs.load("opbill-list"), events);
        run.put("list", JSON.parseObject("{\"selected\":" + selected + "}"));
        return run;
    }

    @Test
    public void fromListTheProcessGraphWinsAndEntryRowsNarrowTheGraph() {
        // Both operations on one bill show a process graph with its instance and then a plain botp
        // graph.
        assertEquals("process901:5001 botp:5001", graphs(list("[5001]",
                "[{\"type\":\"doOperation\",\"operation\":\"viewbillrelation\"},{\"type\":\"doOperation\",\"operation\":\"viewbotprelation\"}]")));
        String botp = "[{\"type\":\"doOperation\",\"operation\":\"viewbotprelation\"}]";
        assertEquals("botp[11]:5001", graphs(list("[{\"pk\":5001,\"entry\":\"entryentity\",\"entryPk\":11}]", botp)));
        // Two entry rows of the same bill leave entryIds out of the graph.
        assertEquals("botp:5001", graphs(list("[{\"pk\":5001,\"entry\":\"entryentity\",\"entryPk\":11},{\"pk\":5001,\"entry\":\"entryentity\",\"entryPk\":12}]", botp)));

        JSONObject two = Runs.run(list("[5001,5002]", botp));
        assertEquals("请选择一行数据，您当前选择了[2]行。", Runs.notes(two.getJSONObject("view"), "tip"));
        JSONObject none = Runs.run(list("[]", botp)).getJSONObject("view");
        // With nothing selected only a tip appears and formsShown stays null.
        assertEquals("请选择要执行的数据。 null", Runs.notes(none, "tip") + " " + none.get("formsShown"));
    }

    @Test
    public void fromBillTheSavedBillIsShownAndANewOneAsksForSaving() {
        assertEquals("process902:5002 botp:5002", graphs(Runs.withEvents(Runs.load("opbill-bill"),
                "[{\"type\":\"doOperation\",\"operation\":\"viewbillrelation\"},{\"type\":\"doOperation\",\"operation\":\"viewbotprelation\"}]")));
        JSONObject unsaved = Runs.withEvents(Runs.load("opbill-bill"), "[{\"type\":\"doOperation\",\"operation\":\"viewbotprelation\"}]");
        // Removing pkId makes the bill count as unsaved, so a save tip replaces the graph.
        unsaved.remove("pkId");
        assertEquals("请先保存单据。", Runs.notes(Runs.run(unsaved).getJSONObject("view"), "tip"));
    }
}
