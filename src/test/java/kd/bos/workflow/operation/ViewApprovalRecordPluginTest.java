/*
 * Checks the approval-record page built from the approval-records run file. It reads the entry
 * rows through a helper that joins one field of every row. The opening-only runs clear the events
 * so that only page load happens. The full run file also shows every record and clicks the row
 * links. The snapshot case runs one parsed copy without events and the original with a refresh
 * click. This shows which of the two sources fills the rows.
 */
package kd.bos.workflow.operation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The approval-record page wf_viewapprovalrecord.
 */
public class ViewApprovalRecordPluginTest {

    /**
     * Joins one field of every entry row with "|". A missing field appends as the text "null", so
     * two rows where only the second has a value read "null|value".
     */
    private static String column(JSONObject result, String field) {
        JSONArray rows = result.getJSONObject("model").getJSONArray("entryentity");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            values.append(i > 0 ? "|" : "").append(rows.getJSONObject(i).getString(field));
        }
        return values.toString();
    }

    @Test
    public void opensOnTheNewestInstanceWithTheSubProcessInPlaceOfItsCall() {
        // An empty event list leaves only the page's opening, which shows the newest instance.
        JSONObject result = Runs.run(Runs.withEvents(Runs.load("approval-records"), "[]"));
        assertEquals("李四|王五", column(result, "assignee"));
        // The first row's message keeps its CRLF line break; the second row has an empty message.
        assertEquals("同意\r\n请财务复核|", column(result, "message"));
        assertEquals("委托 转交|", column(result, "taskattribute"));
        assertEquals("2023-11-16 09:30|", column(result, "formatstrtime"));
        // The first row has no pass rule, so the helper writes "null". The sub-process row, which
        // stands in place of its call, has the rule "一人通过".
        assertEquals("null|一人通过", column(result, "throughrule"));
        assertEquals("null|true", column(result, "issubprocess"));
        // Attachments serialise as id arrays: one attachment with id 66 on the first row and none
        // on the second.
        assertEquals("[66]|[]", column(result, "attachments"));

        JSONObject noKey = Runs.withEvents(Runs.load("approval-records"), "[]");
        // Without a business key the page reports an error instead of loading rows.
        noKey.getJSONObject("params").remove("businessKey");
        assertEquals("“单据ID”字段数据为空，请检查配置。", Runs.notes(Runs.run(noKey).getJSONObject("view"), "error"));
        JSONObject noRows = Runs.withEvents(Runs.load("approval-records"), "[]");
        // A key with no approval records gives a tip instead of an empty grid.
        noRows.getJSONObject("params").put("businessKey", "5999");
        assertEquals("该单据没有流程审批记录。", Runs.notes(Runs.run(noRows).getJSONObject("view"), "tip"));
    }

    @Test
    public void showAllLoadsEveryInstanceOnceAndRefreshRequeries() {
        // The full run file's events show all records, so all three instances' rows appear in
        // order and the page cache remembers the show-all state.
        JSONObject result = Runs.run("approval-records");
        assertEquals("张三|李四|王五", column(result, "assignee"));
        assertEquals("已显示全部审批记录。", Runs.notes(result.getJSONObject("view"), "success"));
        assertEquals("true", result.getJSONObject("view").getJSONObject("pageCache").getString("showallrecord"));

        // A snapshot from the opener is shown first; refresh drops it and reads the newest instance.
        JSONObject snapshot = Runs.withEvents(Runs.load("approval-records"), "[{\"type\":\"itemClick\",\"key\":\"baritem_refresh\"}]");
        // The snapshot groups passed by the opener fill the grid before any query is made.
        snapshot.getJSONObject("params").put("approvalRecordGroups", JSON.parseArray(
                "[{\"activityName\":\"旧\",\"groupDecisionType\":\"approve\",\"showAutoCoordinate\":false,\"children\":[{\"assignee\":\"旧\",\"userId\":1}]}]"));
        // The copy is a separate object made by a JSON round trip. Clearing its events shows the
        // snapshot without touching the original, which keeps its refresh click for the next run.
        assertEquals("旧", column(Runs.run(Runs.withEvents(JSON.parseObject(snapshot.toJSONString()), "[]")), "assignee"));
        // The refresh click drops the snapshot and shows the two rows of the newest instance
        // again.
        assertEquals("李四|王五", column(Runs.run(snapshot), "assignee"));
    }

    @Test
    public void rowLinksOpenTransferAndCoordinationRecords() {
        // The full run's row-link clicks open the transfer record form first and then the
        // coordination record form.
        JSONArray shown = Runs.run("approval-records").getJSONObject("view").getJSONArray("formsShown");
        assertEquals("wf_viewtransferrecord", shown.getJSONObject(0).getString("formId"));
        // The transfer link passes the row's user and task ids as strings, with coordination off.
        assertEquals("{\"coordinate\":false,\"userId\":\"2002\",\"taskId\":\"9002\"}", shown.getJSONObject(0).getString("customParams"));
        assertEquals("wf_viewcoordinaterrecord", shown.getJSONObject(1).getString("formId"));
        // The coordination link passes its task id under the lower-case key taskid and includes
        // automatic coordination.
        assertEquals("{\"taskid\":\"9003\",\"containAutoCoordinate\":true}", shown.getJSONObject(1).getString("customParams"));
    }
}
