/*
 * Runs the "bizflow-designer" file with chosen events to check the business-flow designer. Without
 * events it checks the palette: its categories, the stencil types, each item's image and label,
 * and the entries that the config flags drop, plus the styles of new stencils. With events it
 * checks the start items left after bill cells are removed, that the process config reload flag is
 * set and later cleared, that child pages change the cached diagram through designer calls and log
 * a failing call, and that an edge from a compensation event marks its target.
 */
package kd.bos.workflow.bpm.design.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.host.Runs;

/**
 * The business-flow designer's palette, its start items and its model-change calls.
 */
public class BizFlowDesignerIDEPluginTest {

    /** The run file with the events at these positions. */
    static JSONObject pick(int... events) {
        // Loads the file fresh each time and keeps only the events at the given positions, in the
        // order given; no positions means no events, so the page is only built.
        JSONObject file = Runs.load("bizflow-designer");
        JSONArray picked = new JSONArray();
        Arrays.stream(events).forEach(i -> picked.add(file.getJSONArray("events").get(i)));
        file.put("events", picked);
        return file;
    }

    static JSONObject palette(JSONObject result) {
        // The palette is the control metadata of the stencilpanel control.
        return result.getJSONObject("view").getJSONObject("controlMetadata").getJSONObject("stencilpanel");
    }

    static String ids(JSONArray items) {
        // Lists the ids in order as "[a, b]" text.
        return Arrays.toString(items.stream().map(i -> ((JSONObject) i).getString("id")).toArray());
    }

    /** The cells of the diagram that the page caches. */
    static JSONObject cell(JSONObject result, int index) {
        // The page caches the diagram as JSON text under modelJson; it is parsed on each call and
        // the child shape at the index returned.
        return JSON.parseObject(result.getJSONObject("view").getJSONObject("pageCache").getString("modelJson")).getJSONArray("childShapes").getJSONObject(index);
    }

    @Test
    public void paletteShowsTheDesignersStencilsByCategory() {
        JSONObject palette = palette(Runs.run(pick()));
        // Quotes are stripped and commas spaced so the JSON array reads like the expected list.
        assertEquals("[StartSignalEvent, UserTask, RPATask, CompensateTask, BoundaryCompensateEvent, Lane]", palette.getString("types").replace("\"", "").replace(",", ", "));
        JSONArray categories = palette.getJSONArray("items");
        assertEquals("[EventControl_category, TaskControl_category, EventMessageControl_category, ContainerControl_category]", ids(categories));
        JSONObject pair = categories.getJSONObject(1).getJSONArray("items").getJSONObject(0);
        // The task category's first item pairs the UserTask and RPATask panels and carries no "ai"
        // entry.
        assertEquals("[UserTask_panel, RPATask_panel] null", ids(pair.getJSONArray("items")) + " " + pair.get("ai"));
        JSONArray items = pair.getJSONArray("items").getJSONObject(0).getJSONArray("items");
        // Each panel holds an image panel (with its image) and a label whose zh_CN caption is the
        // node's name.
        assertEquals("[UserTask_imgpanel, UserTask_label] [UserTask_image] 单据节点", ids(items) + " " + ids(items.getJSONObject(0).getJSONArray("items"))
                + " " + items.getJSONObject(1).getJSONObject("caption").getString("zh_CN"));
        JSONObject hidden = pick();
        // With both flags set the message-event category is gone and only StartSignalEvent,
        // UserTask and Lane remain as types.
        hidden.put("config", JSON.parseObject("{\"devportal.oemEnv\": true, \"workflow.config.hideCompensateTask\": true}"));
        palette = palette(Runs.run(hidden));
        assertEquals("[EventControl_category, TaskControl_category, ContainerControl_category] [\"StartSignalEvent\",\"UserTask\",\"Lane\"]",
                ids(palette.getJSONArray("items")) + " " + palette.getString("types"));
    }

    @Test
    public void newNodesWrapTheirTextAndLanesKeepTheDefaultStyle() {
        JSONArray stencils = palette(Runs.run(pick())).getJSONArray("stencils");
        // The stencil at position 1 wraps and clips its text with fixed left and right spacing and
        // cannot be resized.
        assertEquals("whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;resizable=0;", stencils.getJSONObject(1).getString("style"));
        // The stencil at position 5 keeps the vertical swimlane style with a 30-pixel header.
        assertEquals("swimlane;horizontal=0;startSize=30;", stencils.getJSONObject(5).getString("style"));
    }

    @Test
    public void removedBillCellsLeaveTheStartItemsAndReloadTheProcessConfigOnce() {
        JSONObject result = Runs.run(pick(0));
        // After event 0 the first cell keeps one start item (er_bill at n2) and the cache's reload
        // flag is "true".
        assertEquals("[{\"entitynumber\":\"er_bill\",\"nodeid\":\"n2\"}] true", cell(result, 0).getJSONObject("properties").getString("startItems") + " "
                + result.getJSONObject("view").getJSONObject("pageCache").getString("reload"));
        // Adding events 1 and 2 shows the node property form once and clears the reload flag.
        JSONObject view = Runs.run(pick(0, 1, 2)).getJSONObject("view");
        assertEquals("1 wf_nodeproperty", view.getJSONArray("formsShown").size() + " " + view.getJSONArray("formsShown").getJSONObject(0).getString("formId"));
        assertNull(view.getJSONObject("pageCache").get("reload"));
        JSONObject noItems = pick(0);
        // Without properties on the first cell event 0 still runs: no error and the third cell is
        // b1.
        noItems.getJSONObject("pageCache").getJSONObject("modelJson").getJSONArray("childShapes").getJSONObject(0).remove("properties");
        result = Runs.run(noItems);
        assertEquals("b1 null", cell(result, 2).getString("resourceId") + " " + result.getString("error"));
        JSONObject longerId = pick(0);
        // A start item whose nodeid is n31 must stay in the list after event 0.
        JSONPath.set(longerId, "$.pageCache.modelJson.childShapes[0].properties.startItems[1].nodeid", "n31");
        assertTrue(cell(Runs.run(longerId), 0).getJSONObject("properties").getString("startItems").contains("\"nodeid\":\"n31\""));
    }

    @Test
    public void childPagesChangeTheDiagramThroughTheDesigner() {
        // The third event's result holds the items offered by the child page; two are expected,
        // the first named 报销单.
        JSONObject result = Runs.run(pick(4, 5, 6));
        JSONArray items = result.getJSONArray("results").getJSONArray(2);
        assertEquals("2 报销单", items.size() + " " + items.getJSONObject(0).getString("name"));
        // One string checks the first cell's start item, the second cell's service entity and the
        // reload flag set by the calls.
        assertEquals("n2 n6 er_bill true", cell(result, 0).getJSONObject("properties").getJSONArray("startItems").getJSONObject(0).getString("nodeid") + " "
                + cell(result, 1).getJSONObject("properties").getJSONObject("service").getString("entityId") + " "
                + result.getJSONObject("view").getJSONObject("pageCache").getString("reload"));
        JSONObject odd = Runs.withEvents(Runs.load("bizflow-designer"),
                "[{\"type\": \"call\", \"method\": \"updateListProperty\", \"args\": [\"node_1\", \"startItems\", \"entitynumber\", \"er_bill\", [\"nodeid\"]]}]");
        assertTrue(Runs.run(odd).getString("logged").contains("updateListProperty failed! node_1 startItems entitynumber er_bill"));
    }

    @Test
    public void edgeFromACompensationEventMarksItsTarget() {
        // Event 3 draws an edge from a compensation event; the sixth cell, its target, gets
        // forCompensation true.
        assertEquals(Boolean.TRUE, cell(Runs.run(pick(3)), 5).getJSONObject("properties").get("forCompensation"));
    }
}
