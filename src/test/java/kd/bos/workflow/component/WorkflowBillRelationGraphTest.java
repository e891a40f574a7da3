/*
 * Checks how the bill-relation graph reacts to card events. Each test cuts the billrelation run
 * file down to chosen events with pick, runs it through view, and checks the resulting forms
 * shown, page cache, tooltip call or error note. Failure variants edit the card params of the
 * first kept event through params before the run, so each variant differs from the recorded events
 * in one field.
 */
package kd.bos.workflow.component;

import static kd.bos.workflow.component.WorkflowDesignerTest.first;
import static kd.bos.workflow.component.WorkflowDesignerTest.pick;
import static kd.bos.workflow.component.WorkflowDesignerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * Card events of the bill-relation graph, handed by the designer control to the graph.
 */
public class WorkflowBillRelationGraphTest {

    /** The card params of the run file's event. */
    private static JSONObject params(JSONObject runFile, int event) {
        // The card params sit at args index 2, so an event with fewer than three args throws here.
        // Callers edit the returned object in place, and the change stays in the run file they
        // then run.
        return runFile.getJSONArray("events").getJSONObject(event).getJSONArray("args").getJSONObject(2);
    }

    @Test
    public void cardLinksOpenTheBillOrTheStackedBills() {
        JSONArray shown = view(pick("billrelation", 0, 1)).getJSONArray("formsShown");
        assertEquals("er_bill 9001", shown.getJSONObject(0).getString("formId") + " " + shown.getJSONObject(0).getString("pkId"));
        assertEquals("er_bill [id in [\"9001\",\"9002\"]]", shown.getJSONObject(1).getString("billFormId") + " " + shown.getJSONObject(1).getString("filters"));
        JSONObject gone = pick("billrelation", 0);
        // Pointing the card at business key 9009 turns the link into the missing-bill error note
        // instead of a shown form.
        params(gone, 0).put("businessKey", "9009");
        assertEquals("操作失败，原因：单据不存在或已被删除。", Runs.notes(view(gone), "error"));
    }

    @Test
    public void selectingACardIsKeptUnlessTheCardIsLocked() {
        assertEquals("{\"entityNumber\":\"er_bill\",\"businessKey\":\"9001\"}", view(pick("billrelation", 2)).getJSONObject("pageCache").getString("selectedCard"));
        JSONObject locked = pick("billrelation", 2);
        params(locked, 0).put("lock", true);
        assertNull(view(locked).getJSONObject("pageCache").get("selectedCard"));
        JSONObject deselected = pick("billrelation", 2, 2);
        // Event 1 is re-parsed from its text with selectCard replaced by deselectCard, so the
        // second event undoes the first selection and the cache ends empty.
        deselected.getJSONArray("events").set(1, JSON.parse(deselected.getJSONArray("events").getString(1).replace("selectCard", "deselectCard")));
        assertNull(view(deselected).getJSONObject("pageCache").get("selectedCard"));
    }

    @Test
    public void pushStatusTooltipShowsThePluginsTexts() {
        JSONObject tip = first(view(pick("billrelation", 3)), "renderTooltipData");
        assertEquals("BX-01 已下推 付款单 FK-01", tip.getString("first") + " " + tip.getString("second") + " " + tip.getString("third"));
        JSONObject invalid = pick("billrelation", 3);
        // With this plug-in class in the params, no control methods are sent, so the view holds no
        // tooltip call at all.
        params(invalid, 0).put("plugin", "kd.bos.host.PushStatusPlugin");
        assertNull(view(invalid).get("controlMethods"));
    }
}
