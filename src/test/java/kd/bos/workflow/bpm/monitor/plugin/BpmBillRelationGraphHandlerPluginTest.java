/*
 * Checks what the side bar of the bill-relation graph shows as cards are selected and deselected,
 * using events picked from the bpm-graph run file. Each test builds a run with GraphRuns.pick,
 * edits the last argument of an event through GraphRuns.args, replays it with GraphRuns.view, and
 * compares the resulting view JSON: visibility flags, label texts, client actions, shown forms and
 * page cache. The run object is edited in place, so each later assertion in a method sees every
 * earlier edit.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.args;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.pick;
import static kd.bos.workflow.bpm.monitor.plugin.GraphRuns.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * The side bar of the bill-relation graph when cards are selected and deselected.
 */
public class BpmBillRelationGraphHandlerPluginTest {

    /** Title, visible panels, approval record control and summary form (with its container) of the side bar. */
    private static String sidebar(JSONObject view) {
        JSONObject visible = view.getJSONObject("visible");
        JSONObject shown = view.getJSONArray("formsShown").getJSONObject(0);
        // Joins the title, three visibility flags, the key of the first client action and the
        // first shown form as formId@targetKey into one string, so a single assertEquals checks
        // the whole side bar. A flag missing from visible prints as null, because JSONObject.get
        // returns null for an absent key.
        return view.getJSONObject("texts").getString("labelap") + " tab:" + visible.get("tabap") + " summary:" + visible.get("billsummary") + " bar:"
                + visible.get("summaryandapproval") + " " + view.getJSONArray("clientActions").getJSONObject(0).getJSONObject("args").getString("key") + " "
                + shown.getString("formId") + "@" + shown.getString("targetKey");
    }

    @Test
    public void selectingACardShowsItsBillsRecordAndSummaryOrNothing() {
        JSONObject run = pick(2);
        assertEquals("节点详情 tab:true summary:false bar:true approvalrecordintab bpm_billrelation_card@summarypanelintab", sidebar(view(run)));
        // Turning hasCustomRelation off moves the record control to approvalrecordap and the
        // summary form into the billsummary container, and hides the tab.
        args(run, 0).put("hasCustomRelation", false);
        assertEquals("审批记录 tab:false summary:true bar:true approvalrecordap bpm_billrelation_card@billsummary", sidebar(view(run)));
        // Without a businessKey, no visibility is set at all.
        args(run, 0).remove("businessKey");
        assertNull(view(run).get("visible"));
        // Restoring the key but blanking the entity and using activity id 0 hides only the
        // summary-and-approval bar; no other flag is set.
        args(run, 0).put("businessKey", "9001");
        args(run, 0).put("entityNumber", "");
        args(run, 0).put("activityInstId", "0");
        assertEquals("{\"summaryandapproval\":false}", view(run).getString("visible"));
    }

    @Test
    public void aStackedCardShowsItsBillsUntilDeselectedOrHidden() {
        // Event 7 alone shows bpm_viewstackedbills in stackedcardpanel, passing 11 bill ids.
        JSONObject view = view(pick(7));
        JSONObject shown = view.getJSONArray("formsShown").getJSONObject(0);
        assertEquals("查看单据组 bpm_viewstackedbills@stackedcardpanel 11", view.getJSONObject("texts").getString("labelap") + " " + shown.getString("formId") + "@"
                + shown.getString("targetKey") + " " + shown.getJSONObject("customParams").getJSONArray("billIds").size());
        // Events 9 and 15 each close the stacked-bills page by the pageId it was shown with, hide
        // the bar and drop viewStackedBillsPageId from the page cache.
        for (JSONObject closed : new JSONObject[] {view(pick(7, 9)), view(pick(7, 15))}) {
            assertEquals("[\"" + closed.getJSONArray("formsShown").getJSONObject(0).getString("pageId") + "\"]", closed.getString("formActions"));
            assertEquals(false, closed.getJSONObject("visible").getBoolean("summaryandapproval"));
            assertNull(closed.getJSONObject("pageCache").get("viewStackedBillsPageId"));
        }
    }

    @Test
    public void deselectingACardClosesItsCustomRelationPage() {
        // After events 2, 3 and 6, the page that is closed is the second shown form, the custom
        // relation page. The approval record tab becomes active and both cached ids are cleared.
        JSONObject view = view(pick(2, 3, 6));
        assertEquals("[\"" + view.getJSONArray("formsShown").getJSONObject(1).getString("pageId") + "\"]", view.getString("formActions"));
        assertEquals("approvalrecordtab false", view.getJSONObject("activeTab").getString("tabap") + " " + view.getJSONObject("visible").get("summaryandapproval"));
        assertNull(view.getJSONObject("pageCache").get("customRelationPageId"));
        assertNull(view.getJSONObject("pageCache").get("selectedBusinessKey"));
    }
}
