/*
 * Runs the entry-detail page from the "entry-detail" run file and checks the grid rows, column
 * metas, head-field card, caption, full-screen call, edit button and returned bill. open() swaps
 * the events for an empty list, so a test sees the state right after opening. Other tests supply
 * their own events, including ones tagged page:'wf_editentrydetail', to follow the card editor and
 * its confirm back into the grid. Running the file by name uses its own events, which end with the
 * page closed and the edited bill returned.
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
 * The entry-detail page of the mobile bill summary (one entry of the bill as a grid).
 */
public class WfShowEntryDetailTest {

    private static JSONObject open(JSONObject runFile) {
        // An empty event array means only the opening steps run.
        return Runs.run(Runs.withEvents(runFile, "[]"));
    }

    @Test
    public void theRowTypeHoldsTheConfiguredFieldsAndNeedsABillId() {
        JSONObject result = open(Runs.load("entry-detail"));
        // Each grid row holds exactly the configured entry fields, in this key order. The head
        // field currency is kept in the model and listed as a hidden head field in the page cache.
        JSONObject row = result.getJSONObject("model").getJSONArray("mobileentryentity").getJSONObject(1);
        assertEquals("[\"remark\",\"amount\",\"projectname\"]", JSONArray.toJSONString(row.keySet()));
        assertEquals("人民币", result.getJSONObject("model").getJSONObject("currency").getString("name"));
        assertEquals("[\"currency\"]", result.getJSONObject("view").getJSONObject("pageCache").getString("hideHeadFields"));

        JSONObject runFile = Runs.load("entry-detail");
        // Without billid the page reports an error and the grid keeps one empty row.
        runFile.getJSONObject("params").remove("billid");
        JSONObject none = open(runFile);
        assertEquals("实体ID不能为空。", Runs.notes(none.getJSONObject("view"), "error"));
        assertEquals("[{}]", none.getJSONObject("model").getJSONArray("mobileentryentity").toJSONString());
    }

    @Test
    public void columnsCaptionAndFullScreenFollowTheConfig() {
        JSONObject view = open(Runs.load("entry-detail")).getJSONObject("view");
        JSONArray metas = view.getJSONArray("customControlMetas");
        JSONArray columns = metas.getJSONObject(0).getJSONArray("columns");
        // Three columns are built. The first is unlocked and 40% wide, and the second carries the
        // edit lock and a grouped two-decimal format.
        assertEquals(3, columns.size());
        assertEquals("", columns.getJSONObject(0).getString("lock"));
        assertEquals("40%", columns.getJSONObject(0).getString("width"));
        assertEquals("edit", columns.getJSONObject(1).getString("lock"));
        assertEquals("#,##0.00", columns.getJSONObject(1).getString("displayFormatString"));
        assertEquals("currency", metas.getJSONObject(1).getJSONArray("items").getJSONObject(0).getString("key"));
        // The opened page's caption comes from the config. The grid is switched to full screen
        // through a control method, and flexhide is set to false.
        assertEquals("费用明细", view.getJSONObject("opened").getString("caption"));
        assertEquals("gridFullScreen", view.getJSONArray("controlMethods").getJSONObject(0).getString("method"));
        assertEquals(Boolean.FALSE, view.getJSONObject("visible").getBoolean("flexhide"));
    }

    @Test
    public void rowsAreFilledAndEditShowsOnlyForAnEditableToDo() {
        JSONObject result = open(Runs.load("entry-detail"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("mobileentryentity");
        assertEquals("华南项目", rows.getJSONObject(1).getString("projectname"));
        // Row 0's amount is read as a double and compared with a delta of 0, so it must match
        // exactly.
        assertEquals(35.5, rows.getJSONObject(0).getDoubleValue("amount"), 0);
        // The file's params show edit. The handled case below hides it.
        assertEquals(Boolean.TRUE, result.getJSONObject("view").getJSONObject("visible").getBoolean("edit"));

        // a configured date-range column, whose value the entry rows hold in start and end properties: the other columns still load
        JSONObject range = Runs.load("entry-detail");
        // The date-range field is added in three places: the form meta, the start and end
        // properties of expenseentry, and the config. Only the other columns' values are checked
        // afterwards.
        range.getJSONObject("data").getJSONArray("bos_formmeta").getJSONObject(0).getJSONArray("items").add(JSONObject.parseObject(
                "{id:'f7',key:'tripdate',type:'DateRangeField',parentId:'e1',startDateFieldKey:'tripstart',endDateFieldKey:'tripend',name:{zh_CN:'出差日期'}}"));
        range.getJSONObject("data").getJSONArray("bos_entityobject").getJSONObject(0).getJSONObject("fields").getJSONObject("expenseentry")
                .putAll(JSONObject.parseObject("{tripstart:'date',tripend:'date'}"));
        range.getJSONObject("params").getJSONArray("configfields").add(JSONObject.parseObject(
                "{fieldkey:'tripdate',fieldid:'f7',isheadfield:false,entrylocation:'expenseentry',fieldname:{zh_CN:'出差日期'},editable:false,fontsize:0}"));
        JSONArray loaded = open(range).getJSONObject("model").getJSONArray("mobileentryentity");
        assertEquals("住宿 华南项目", loaded.getJSONObject(1).getString("remark") + " " + loaded.getJSONObject(1).getString("projectname"));

        JSONObject runFile = Runs.load("entry-detail");
        // Setting type to handled hides edit, even though taxrate is configured as editable.
        // taxrate has no business field, so the tip names it with its entry as
        // expenseentry.taxrate.
        runFile.getJSONObject("params").put("type", "handled");
        runFile.getJSONObject("params").getJSONArray("configfields").add(JSONObject.parseObject(
                "{fieldkey:'taxrate',fieldid:'f99',isheadfield:false,entrylocation:'expenseentry',fieldname:{zh_CN:'税率'},editable:true,fontsize:0}"));
        JSONObject view = open(runFile).getJSONObject("view");
        assertEquals(Boolean.FALSE, view.getJSONObject("visible").getBoolean("edit"));
        assertTrue(Runs.notes(view, "tip").startsWith("缺少业务字段“expenseentry.taxrate”，请联系管理员。"));
    }

    @Test
    public void editOpensTheCardEditorWhoseConfirmUpdatesTheGrid() {
        // The edit click opens the editor as a floating form with updateEntryInfo as its close
        // callback. The editor's row 1 remark change and confirm then come back into grid row 1
        // and into the cached bill JSON.
        JSONObject result = Runs.run(Runs.withEvents(Runs.load("entry-detail"),
                "[{type:'click',key:'edit'},{page:'wf_editentrydetail',type:'propertyChanged',key:'remark',row:1,value:'酒店住宿'},"
                        + "{page:'wf_editentrydetail',type:'click',key:'confirm'}]"));
        JSONObject shown = result.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_editentrydetail", shown.getString("formId"));
        assertEquals("Floating", shown.getString("showType"));
        assertEquals("updateEntryInfo", shown.getString("closeCallBack"));
        assertEquals("酒店住宿", result.getJSONObject("model").getJSONArray("mobileentryentity").getJSONObject(1).getString("remark"));
        assertTrue(result.getJSONObject("view").getJSONObject("pageCache").getString("dynamicObjectInfo").contains("酒店住宿"));

        JSONObject runFile = Runs.withEvents(Runs.load("entry-detail"), "[{type:'click',key:'edit'}]");
        // Without billid, edit opens nothing.
        runFile.getJSONObject("params").remove("billid");
        assertNull(Runs.run(runFile).getJSONObject("view").get("formsShown"));
    }

    @Test
    public void leavingFullScreenClosesAndReleaseReturnsTheEditedBill() {
        // Leaving full screen on the grid closes the page without return data.
        JSONObject exit = Runs.run(Runs.withEvents(Runs.load("entry-detail"),
                "[{type:'customEvent',key:'mobileentryentity',eventName:'gridExitFullScreen'}]")).getJSONObject("view");
        assertTrue(exit.getBooleanValue("closed"));
        assertNull(exit.get("returnData"));

        // Run by name with the file's own events, the page ends closed and returns the bill with
        // the edited remark in expenseentry row 1.
        JSONObject view = Runs.run("entry-detail").getJSONObject("view");
        assertTrue(view.getBooleanValue("closed"));
        JSONObject bill = JSONObject.parseObject(view.getString("returnData"));
        assertEquals("酒店住宿", bill.getJSONArray("expenseentry").getJSONObject(1).getString("remark"));
    }
}
