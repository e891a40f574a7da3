/*
 * Runs the "bpm-correlationtype" dialog between a source and a target bill. It checks that the two
 * field combos list each bill's fields as "name(key)" and restore the saved choice, and that a
 * filter grid offers the target's head fields with the saved filter shown. OK returns both
 * entities, both fields and the filter, then closes the page. A missing bill param or a missing
 * field ends in a tip instead.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The correlation dialog between a source and a target bill.
 */
public class BpmCorrelationTypePluginTest {

    @Test
    public void dialogOffersTheFieldsOfBothBillsAndRestoresTheSavedValue() {
        JSONObject result = Runs.run("bpm-correlationtype");
        JSONObject combos = result.getJSONObject("view").getJSONObject("comboItems");
        // Source items map each field key to its caption with the key in brackets, in the order
        // shown.
        assertEquals("{\"id\":\"业务主键(id)\",\"billno\":\"单据编码(billno)\",\"title\":\"标题(title)\"}", combos.getJSONObject("srcfield").toString());
        // Target keys are sorted through a TreeSet so their order does not matter; entry fields
        // use "entry.field" keys such as entryentity.srcbillno.
        assertEquals("[billno, entryentity.srcbillno, id, material, srcid, supplier] 供应商主键(supplier) 源单编号(srcbillno)",
                new java.util.TreeSet<>(combos.getJSONObject("targetfield").keySet()) + " " + combos.getJSONObject("targetfield").getString("supplier")
                + " " + combos.getJSONObject("targetfield").getString("entryentity.srcbillno"));
        // Both combos start on the fields of the saved value param.
        assertEquals("billno entryentity.srcbillno", result.getJSONObject("model").getString("srcfield") + " " + result.getJSONObject("model").getString("targetfield"));
        JSONObject missing = Runs.withEvents(Runs.load("bpm-correlationtype"), "[]");
        // Without targetbill the dialog shows the params tip and builds no filter grid.
        missing.getJSONObject("params").remove("targetbill");
        JSONObject view = Runs.run(missing).getJSONObject("view");
        assertEquals("参数错误，缺少源单和目标单。", Runs.notes(view, "tip"));
        assertNull(view.get("filterGrids"));
    }

    @Test
    public void filterGridOffersTheTargetsHeadFieldsAndShowsTheSavedFilter() {
        JSONObject view = Runs.run("bpm-correlationtype").getJSONObject("view");
        // The grid filtergridap works on ap_pay; its field keys, sorted, hold no "entry.field"
        // key, unlike the target combo.
        assertEquals("ap_pay [amount, billno, srcid, supplier]", view.getJSONObject("filterGrids").getJSONObject("filtergridap").getString("entityNumber") + " "
                + new java.util.TreeSet<>(view.getJSONObject("filterGrids").getJSONObject("filtergridap").getJSONArray("filterFieldKeys").toJavaList(String.class)));
        // The saved filter comes back through the view state as a first filter row on amount.
        assertEquals("amount", view.getJSONObject("viewState").getJSONObject("filtergridap").getJSONObject("filterCondition").getJSONArray("filterRow")
                .getJSONObject(0).getString("fieldName"));
    }

    @Test
    public void okReturnsTheRelationOrAsksForBothFields() {
        JSONObject view = Runs.run("bpm-correlationtype").getJSONObject("view");
        JSONObject returned = view.getJSONObject("returnData");
        // Entities, fields and the closed flag are joined with spaces, so one string checks all
        // five.
        assertEquals("er_bill ap_pay billno entryentity.srcbillno true", returned.getString("srcentity") + " " + returned.getString("targetentity") + " "
                + returned.getString("srcfield") + " " + returned.getString("targetfield") + " " + view.getString("closed"));
        // The grid's filter is returned as JSON text under the grid key, keeping the ">"
        // comparison.
        assertEquals(">", JSONObject.parseObject(returned.getString("filtergridap")).getJSONArray("filterRow").getJSONObject(0).getString("compareType"));
        JSONObject noTarget = Runs.load("bpm-correlationtype");
        // A saved value holding only srcfield makes OK show the relation tip and leaves the page
        // open, so "closed" stays null.
        noTarget.getJSONObject("params").put("value", "{\"srcfield\": \"id\"}");
        view = Runs.run(noTarget).getJSONObject("view");
        assertEquals("请按要求选择“关联关系”。", Runs.notes(view, "tip"));
        assertNull(view.get("closed"));
    }
}
