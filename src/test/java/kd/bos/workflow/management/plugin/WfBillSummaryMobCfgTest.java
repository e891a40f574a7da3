/*
 * Drives the bill-summary configuration editor with slices of the "sum-cfg" run file. The tests
 * check the field rows, visibility flags, shown dialogs, notes, operation results, the service log
 * and changed data. file(from, to, field, value) keeps the events in [from, to) and can overwrite
 * one model value first, which sets up cases such as a missing bill type or a forbidden number.
 * Event positions matter: the test cases exercise the showcontent click at 0, the field dialog at
 * 2, deletion at 5, a new row at 6 and save at 7. Whole-file runs by name use every event.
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
 * The bill-summary configuration editor (wf_mbillsummary_cfg).
 */
public class WfBillSummaryMobCfgTest {

    /** The run file with its events [from, to) and a model value set. */
    private static JSONObject file(int from, int to, String field, Object value) {
        JSONObject file = Runs.load("sum-cfg");
        // When to equals from, the run has no events. An index beyond the array throws from
        // subList.
        file.put("events", new JSONArray(file.getJSONArray("events").subList(from, to)));
        if (field != null) {
            // A null field leaves the model as loaded. A field with a null value stores null under
            // that key, which is how the tests clear billtype.
            file.getJSONObject("model").put(field, value);
        }
        return file;
    }

    private static JSONObject view(JSONObject file) {
        return Runs.run(file).getJSONObject("view");
    }

    private static JSONObject changed(String change) {
        // Starts from a file with no events and adds one propertyChanged event. The argument
        // supplies the rest of the key, its closing quote and any value or row. For example,
        // "showcontent',value:'新',row:0" yields key showcontent with value 新 on row 0.
        return Runs.withEvents(file(0, 0, null, null), "[{type:'propertyChanged',key:'" + change + "}]");
    }

    private static JSONArray rows(JSONObject out) {
        return out.getJSONObject("model").getJSONArray("entryentity");
    }

    private static String keys(JSONObject out) {
        StringBuilder keys = new StringBuilder();
        // Field keys are joined with spaces and trimmed, so an empty entry gives "".
        rows(out).forEach(row -> keys.append(((JSONObject) row).getString("fieldkey")).append(' '));
        return keys.toString().trim();
    }

    @Test
    public void bindingShowsTheTemplateNameTheSceneAndBothTexts() {
        // With no events, the output shows the state right after binding.
        JSONObject out = Runs.run(file(0, 0, null, null));
        assertEquals("移动摘要", out.getJSONObject("model").getString("summarytpl"));
        // Row 0's multilingual text is read under GLang and row 1's plain text is read directly,
        // so binding fills both text properties.
        assertEquals("金额", rows(out).getJSONObject(0).getJSONObject("showcontent_mul").getString("GLang"));
        assertEquals("币", rows(out).getJSONObject(1).getString("showcontent"));
        // The editable column of entryentity is hidden through a column property.
        assertEquals(false, out.getJSONObject("view").getJSONObject("columnProperties").get("entryentity.editable.vi"));

        // For the billRelationCardSummary scene, the visibility flags are compared as one
        // serialized object. Any extra, missing or reordered key fails the assertion.
        assertEquals("{\"flex_defaultrows\":false,\"addnewentry\":true,\"tipspanel\":true,\"configfield\":false}",
                view(file(0, 0, "scene", "billRelationCardSummary")).getString("visible"));
    }

    @Test
    public void aChosenCardTemplateSetsItsSceneAndClearsTheFields() {
        // Running the whole file by name brings the template chooser up as the third shown form,
        // filtered to one template id. The chosen card template then sets the scene and leaves no
        // rows.
        JSONObject out = Runs.run("sum-cfg");
        JSONObject list = out.getJSONObject("view").getJSONArray("formsShown").getJSONObject(2);
        assertEquals("wf_choosebillsummary", list.getString("formId"));
        assertTrue(list.getString("filters").contains("id = 1WU107IES6MG"));
        assertEquals("billRelationCardSummary", out.getJSONObject("model").getString("scene"));
        assertTrue(rows(out).isEmpty());
    }

    @Test
    public void showContentIsEditedAsAnExpressionUnlessTheTemplateIsAStackedCard() {
        // Events 0 and 1 open the expression editor for entity er_bill and return an expression.
        // That expression is written into row 0's showcontent.
        JSONObject out = Runs.run(file(0, 2, null, null));
        JSONObject editor = out.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_billsubject_light_mul er_bill", editor.getString("formId") + " " + editor.getJSONObject("customParams").getString("entityNumber"));
        assertEquals("金额：#amount#", rows(out).getJSONObject(0).getString("showcontent"));

        // With the stacked template, the same click shows a tip instead of an editor. The expected
        // tip ends with a space and is compared exactly.
        JSONObject view = view(file(0, 1, "summarytplnum", "wf_sumtpl_stack"));
        assertEquals("当前模板仅支持输入，不支持选择表达式。 ", Runs.notes(view, "tip"));
        assertNull(view.get("formsShown"));
    }

    @Test
    public void theFieldDialogRebuildsTheRowsButNeedsABill() {
        // Events 2 and 3 open the field dialog and return from it. The rows are rebuilt in the
        // order billno, currency, amount, reason, and row 2 carries the zh_CN caption.
        JSONObject out = Runs.run(file(2, 4, null, null));
        JSONObject dialog = out.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_configfield", dialog.getString("formId"));
        assertEquals("billno currency amount reason", keys(out));
        assertEquals("报销金额", rows(out).getJSONObject(2).getJSONObject("fieldname").getString("zh_CN"));

        // With billtype cleared, event 2 shows the "choose the bill first" message and opens
        // nothing.
        JSONObject view = view(file(2, 3, "billtype", null));
        assertEquals("请先选择“单据”。", Runs.notes(view, "message"));
        assertNull(view.get("formsShown"));
    }

    @Test
    public void deletingACurrencyRowDeletesTheAmountThatUsesIt() {
        // Events 2 to 5 build the four rows and delete currency. amount goes with it, leaving
        // billno and reason.
        assertEquals("billno reason", keys(Runs.run(file(2, 6, null, null))));
        // Event 5 alone runs with no row selected, so it only shows a tip and the three loaded
        // rows stay.
        JSONObject none = Runs.run(file(5, 6, null, null));
        assertEquals("请选择要执行的数据。", Runs.notes(none.getJSONObject("view"), "tip"));
        assertEquals(3, rows(none).size());
    }

    @Test
    public void changesOfTheTextTheTemplateAndTheBillReachTheRows() {
        // Editing showcontent on row 0 writes the same text into both GLang and zh_CN of
        // showcontent_mul.
        JSONObject text = Runs.run(changed("showcontent',value:'新',row:0"));
        assertEquals("{\"GLang\":\"新\",\"zh_CN\":\"新\"}", rows(text).getJSONObject(0).getString("showcontent_mul"));
        // Choosing the stacked template switches the scene, shows configfield and empties the
        // rows. A bill type change empties the rows too.
        JSONObject stacked = Runs.run(changed("summarytplnum',value:'wf_sumtpl_stack'"));
        assertEquals("billRelationStackedCardSummary", stacked.getJSONObject("model").getString("scene"));
        assertEquals(true, stacked.getJSONObject("view").getJSONObject("visible").get("configfield"));
        assertTrue(rows(stacked).isEmpty());
        assertTrue(rows(Runs.run(changed("billtype',value:'er_x'"))).isEmpty());
    }

    @Test
    public void saveChecksNumberWidthColourSizeRelatedFieldsAndRequiredConditions() {
        // On the normal save path, both newentry and save are allowed and the en_US name is
        // filled.
        JSONObject saved = Runs.run(file(2, 8, null, null));
        assertEquals("[\"newentry: allowed\",\"save: allowed\"]", saved.getJSONObject("view").getString("operations"));
        assertEquals("报销摘要", saved.getJSONObject("model").getJSONObject("name").getString("en_US"));

        // One model is broken several ways so a single cancelled save collects every error. The
        // number duplicates an existing one, and row 0 gets a percent width, a colour and a font
        // size. Each expected phrase only has to appear somewhere in the result form's errorMsg.
        JSONObject bad = file(7, 8, "number", "er_bill");
        JSONArray entry = bad.getJSONObject("model").getJSONArray("entryentity");
        entry.getJSONObject(0).putAll(JSONObject.parseObject("{fieldpercent: '100%', fontcolor: 'red', fontsize: '31'}"));
        entry.getJSONObject(2).put("editable", true);
        // Removing index 1 happens after index 2 was marked editable, so the edit stays on the row
        // that shifts down. The removed row's partner field is left without it, which produces the
        // "must be used together" error.
        entry.remove(1);
        JSONObject view = view(bad);
        assertEquals("[\"save: cancelled\"]", view.getString("operations"));
        JSONObject result = view.getJSONArray("formsShown").getJSONObject(0);
        assertEquals("bos_operationresult", result.getString("formId"));
        String errors = result.getJSONObject("customParams").getString("errorMsg");
        for (String error : "编码重复 “金额”的“字段占比” “金额”的颜色 “金额”的字号 “币别”需要一起使用 “事由”的必录条件".split(" ")) {
            assertTrue(error, errors.contains(error));
        }
        // A number ending in _mob is refused with an error note.
        assertEquals("“编码”不能以“_mob”结尾。", Runs.notes(view(file(7, 8, "number", "wf_sum_mob")), "error"));
    }

    @Test
    public void aNewRowNeedsABill() {
        // With billtype cleared, newentry is cancelled and the "choose the bill first" message is
        // shown.
        JSONObject view = view(file(6, 7, "billtype", null));
        assertEquals("[\"newentry: cancelled\"]", view.getString("operations"));
        assertEquals("请先选择“单据”。", Runs.notes(view, "message"));
    }

    @Test
    public void savingAMobileSummaryRebuildsItsRuntimeForm() {
        // Saving through events 2 to 7 logs one runtime-meta rebuild for wf_sum_er. The changed
        // data hold the form meta's fields billno and reason and a config entry of two rows.
        JSONObject out = Runs.run(file(2, 8, null, null));
        assertEquals("[{\"call\":\"rebuildBillSummaryConfigRuntimeMeta\",\"args\":[\"wf_sum_er\"]}]", out.getString("log"));
        JSONObject changed = out.getJSONObject("changed");
        assertEquals("[\"billno\",\"reason\"]", changed.getJSONArray("bos_formmeta").getJSONObject(4).getString("fields"));
        assertEquals(2, changed.getJSONArray("wf_mbillsummary_cfg").getJSONObject(0).getJSONArray("entryentity").size());
        // In the flowchartSummary scene, save logs no call, so the rebuild depends on the scene.
        assertEquals("[]", Runs.run(file(7, 8, "scene", "flowchartSummary")).getString("log"));
    }
}
