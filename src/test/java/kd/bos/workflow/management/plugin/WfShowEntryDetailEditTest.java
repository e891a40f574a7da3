/*
 * Runs the card editor of one bill entry by loading the "entry-detail" run file, swapping in the
 * given events and setting its form to wf_editentrydetail. This lets the editor run on its own
 * with the entry-detail page's params. One test checks that the bill becomes the model and that
 * the card metas follow the configured fields. The other checks what confirm returns and that it
 * closes the page, with or without a bill.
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
 * The card editor of one entry of the bill summary, opened on its own with the
 * entry-detail page's params (the entry-detail run opens it as its page).
 */
public class WfShowEntryDetailEditTest {

    private static JSONObject edit(String events) {
        JSONObject runFile = Runs.withEvents(Runs.load("entry-detail"), events);
        // The form key is set after the events, so the same params and data drive the editor
        // instead of the detail page.
        runFile.put("form", "wf_editentrydetail");
        return runFile;
    }

    @Test
    public void theBillIsTheModelAndItsCardsFollowTheConfig() {
        JSONObject result = Runs.run(edit("[]"));
        assertEquals("BX-001", result.getJSONObject("model").getString("billno"));
        assertEquals(2, result.getJSONObject("model").getJSONArray("expenseentry").size());
        JSONArray metas = result.getJSONObject("view").getJSONArray("customControlMetas");
        assertEquals("currency", metas.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("key"));
        JSONObject card = metas.getJSONObject(1).getJSONArray("items").getJSONObject(0);
        assertEquals("expenseentry", card.getString("entryId"));
        // The card's fields sit four item levels down. Field 0 gets colour #333333, and field 1 is
        // locked for new and edit, grey and size 16.
        JSONArray fields = card.getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("items");
        assertEquals("#333333", fields.getJSONObject(0).getString("foreColor"));
        assertEquals("new,edit", fields.getJSONObject(1).getString("lock"));
        assertEquals("#999999", fields.getJSONObject(1).getString("foreColor"));
        assertEquals(16, fields.getJSONObject(1).getIntValue("fontSize"));
    }

    @Test
    public void confirmReturnsTheEditedBillOrNothingWithoutOne() {
        // After changing remark on row 0, confirm returns the whole bill as JSON in returnData,
        // leaves row 1 unchanged and closes the page.
        JSONObject view = Runs.run(edit("[{type:'propertyChanged',key:'remark',row:0,value:'机场大巴'},{type:'click',key:'confirm'}]"))
                .getJSONObject("view");
        JSONArray rows = JSONObject.parseObject(view.getString("returnData")).getJSONArray("expenseentry");
        assertEquals("机场大巴", rows.getJSONObject(0).getString("remark"));
        assertEquals("住宿", rows.getJSONObject(1).getString("remark"));
        assertTrue(view.getBooleanValue("closed"));

        JSONObject runFile = edit("[{type:'click',key:'confirm'}]");
        // Without dynamicObjectInfo, confirm still closes the page but returns no data.
        runFile.getJSONObject("params").remove("dynamicObjectInfo");
        JSONObject none = Runs.run(runFile).getJSONObject("view");
        assertNull(none.get("returnData"));
        assertTrue(none.getBooleanValue("closed"));
    }
}
