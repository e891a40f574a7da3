/*
 * Runs the mobile bill summary form from the "sum-tpl" run file and checks the output's model and
 * view JSON. Each test builds a run file with file(...), which keeps only the chosen events in the
 * given order. Some tests also corrupt or strip params before the run. They then read values such
 * as visibility flags, page cache entries, notes and shown forms from the output. Because events
 * replay in the order listed, file(0, 1) applies event 0 and then event 1, and the later event
 * decides the visibility asserted.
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
 * The mobile bill summary of a task (runtime form wf_sum_er).
 */
public class WfBillSummaryCommonTplTest {

    /** The run file with the events of these indexes of its own. */
    private static JSONObject file(int... events) {
        // The loaded events array is replaced below, so calling file() with no indexes gives a run
        // with no events at all.
        JSONObject file = Runs.load("sum-tpl");
        JSONArray chosen = new JSONArray();
        // The indexes refer to positions in the loaded events array, and they may repeat or come
        // in any order. An index past the end throws from get before the run starts.
        for (int i : events) {
            chosen.add(file.getJSONArray("events").get(i));
        }
        file.put("events", chosen);
        return file;
    }

    private static JSONObject params(JSONObject file) {
        return file.getJSONObject("params");
    }

    /**
     * The output must hold view.visible. If view is missing, the second lookup is made on null and
     * throws NullPointerException.
     */
    private static JSONObject visible(JSONObject out) {
        return out.getJSONObject("view").getJSONObject("visible");
    }

    /** Whether the seventh row, the attachments, "show less" and "show all" are visible. */
    private static String collapse(JSONObject out) {
        JSONObject visible = visible(out);
        // A key absent from visible is concatenated as "null", so the state string tells an unset
        // key apart from false.
        return visible.get("costtypename") + " " + visible.get("tpl_attachmentpanelap") + " " + visible.get("flexhide") + " " + visible.get("flexshow");
    }

    @Test
    public void theSummaryShowsTheBillAndHidesBlankAndHiddenFields() {
        // With no events, these assertions describe the form as it first opens.
        JSONObject out = Runs.run(file());
        JSONObject model = out.getJSONObject("model");
        assertEquals("BX-001 出差 2024-05-03 住宿", model.getString("billno") + " " + model.getString("reason") + " "
                + model.getString("enddate") + " " + model.getString("costitem"));
        assertEquals("差旅", out.getJSONObject("view").getJSONObject("texts").getString("costtypename"));
        // hidekeys is one comma-joined string, so its order is part of what is checked.
        assertEquals("dept,remark,item,itemamount", out.getJSONObject("view").getJSONObject("pageCache").getString("hidekeys"));
        assertEquals(true, visible(out).get("flex_entryentity"));
        assertEquals(false, visible(out).get("flex_costentry"));

        JSONObject bad = file();
        // Replacing the serialized bill with malformed JSON makes the run report a deserialization
        // tip instead of failing. Only the tip's prefix is fixed here.
        params(bad).put("dynamicObjectInfo", "{bad");
        assertTrue(Runs.notes(Runs.run(bad).getJSONObject("view"), "tip").startsWith("单据DynamicObject对象反序列化出错"));
        JSONObject missing = file();
        // Adds a configured head field, budget, that the bill lacks. The run is expected to show a
        // tip naming that missing business field.
        params(missing).getJSONArray("configfields").add(JSONObject.parseObject("{fieldkey: 'budget', isheadfield: true}"));
        assertEquals("缺少业务字段“budget”，请联系管理员。", Runs.notes(Runs.run(missing).getJSONObject("view"), "tip"));
    }

    @Test
    public void theHeadShowsSixRowsAndTheAttachments() {
        JSONObject out = Runs.run(file());
        // With no events the form is collapsed: row seven, the attachment panel and "show less"
        // are hidden, and only "show all" is visible.
        assertEquals("false false false true", collapse(out));
        JSONObject file = out.getJSONObject("view").getJSONObject("attachments").getJSONArray("tpl_attachmentpanelap").getJSONObject(0);
        // previewurl carries the attachment path URL-encoded as the path query parameter.
        assertEquals("发票.pdf 2048 http://127.0.0.1:8080/ierp/attachment/preview.do?path=%2Fer%2F1.pdf",
                file.getString("name") + " " + file.getString("size") + " " + file.getString("previewurl"));
    }

    @Test
    public void showAllAndShowLessToggleTheRowsBeyondSix() {
        // Event 0 expands the head, showing row seven, attachments and "show less" and hiding
        // "show all". Adding event 1 returns to the collapsed state.
        assertEquals("true true true false", collapse(Runs.run(file(0))));
        assertEquals("false false false true", collapse(Runs.run(file(0, 1))));
        JSONObject unreadableBill = file(0);
        params(unreadableBill).put("dynamicObjectInfo", "{bad");
        JSONObject out = Runs.run(unreadableBill);
        // Even with an unreadable bill the expand event still toggles visibility, and the output
        // has no error key.
        assertEquals("true true true false null", collapse(out) + " " + out.get("error"));
    }

    @Test
    public void anEntryOfSeveralRowsOpensItsDetailButNeedsABill() {
        // Event 2 opens the detail of a multi-row entry as the first shown form, with
        // dynamicObjectInfo as its close callback.
        JSONObject shown = Runs.run(file(2)).getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_entrydetail Floating EDIT dynamicObjectInfo", shown.getString("formId") + " " + shown.getString("showType") + " "
                + shown.getString("status") + " " + shown.getString("closeCallBack"));
        // The detail receives the entry key and, as disvisblenumber, a JSON array of field keys.
        assertEquals("entryentity [\"itemamount\"]", shown.getJSONObject("customParams").getString("entrykey") + " "
                + shown.getJSONObject("customParams").getString("disvisblenumber"));

        JSONObject noBill = file(2);
        // Without billid the same event shows a "no entry data" tip and opens no form.
        params(noBill).remove("billid");
        JSONObject view = Runs.run(noBill).getJSONObject("view");
        assertEquals("无分录数据。", Runs.notes(view, "tip"));
        assertNull(view.get("formsShown"));
    }

    @Test
    public void theEditedBillReturnedByTheDetailIsKeptForTheNextOne() {
        // Events 2 to 4 open the detail, take back an edited bill and open a second detail. The
        // edited JSON is checked both in the page cache and in the second form's dynamicObjectInfo
        // param.
        JSONObject out = Runs.run(file(2, 3, 4));
        String edited = "{\"id\":9001,\"entryentity\":[{\"item\":\"餐费\",\"itemamount\":25}]}";
        assertEquals(edited, out.getJSONObject("view").getJSONObject("pageCache").getString("dynamicObjectInfo"));
        assertEquals(edited, out.getJSONObject("view").getJSONArray("formsShown").getJSONObject(1).getJSONObject("customParams").getString("dynamicObjectInfo"));
    }
}
