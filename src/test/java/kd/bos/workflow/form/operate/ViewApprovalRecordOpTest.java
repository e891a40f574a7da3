/*
 * Tests the operation that opens the approval records of a bill, from a list and from a bill form.
 * run replaces a fixture's events with one doOperation, optionally overrides the form id and the
 * list selection, and returns the view.
 */
package kd.bos.workflow.form.operate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The operation that opens the approval records of the selected bill.
 */
public class ViewApprovalRecordOpTest {

    private static JSONObject run(String name, String form, Object selected, String operation) {
        JSONObject run = Runs.withEvents(Runs.load(name), "[{\"type\":\"doOperation\",\"operation\":\"" + operation + "\"}]");
        // A null form or selection keeps the fixture's own value.
        if (form != null) {
            run.put("form", form);
        }
        if (selected != null) {
            run.put("list", new JSONObject().fluentPut("selected", selected));
        }
        return Runs.run(run).getJSONObject("view");
    }

    @Test
    public void opensTheRecordPageOfTheBill() {
        JSONObject shown = Runs.run("opbill-list").getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_viewapprovalrecord", shown.getString("formId"));
        JSONObject params = shown.getJSONObject("customParams");
        // The business key, entity number and process instance count are joined so one assertion
        // checks all three.
        assertEquals("5001|wf_opbill|1", params.getString("businessKey") + "|" + params.getString("entityNumber") + "|" + params.get("processInstanceCount"));
        assertEquals("李四", params.getJSONArray("approvalRecordGroups").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("assignee"));
        // The business bill may be named by a field of the selected row.
        JSONArray bySource = run("opbill-list", null, new JSONArray().fluentAdd(5002), "viewsrcapprovalrecord").getJSONArray("formsShown");
        // Selected row 5002 resolves here to bill 5001.
        assertEquals("5001", bySource.getJSONObject(0).getJSONObject("customParams").getString("businessKey"));
    }

    @Test
    public void mobileNoRowAndNoRecordsGiveTips() {
        // A mobile form id, an empty selection and a bill without records each end in a tip
        // instead of a form.
        assertEquals("移动端不支持“查看审批记录”操作。", Runs.notes(run("opbill-bill", "wf_opbill_mob", null, "viewapprovalrecord"), "tip"));
        assertEquals("请选择要执行的数据。", Runs.notes(run("opbill-list", null, new JSONArray(), "viewapprovalrecord"), "tip"));
        assertEquals("该单据没有流程审批记录。", Runs.notes(run("opbill-bill", null, null, "viewapprovalrecord"), "tip"));
    }
}
