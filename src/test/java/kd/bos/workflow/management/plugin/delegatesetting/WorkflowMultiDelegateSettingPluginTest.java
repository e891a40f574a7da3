/*
 * Covers the batch new-delegation form, where one assignor, trustee and period are applied to many
 * process or bill rows, and OK saves one setting per row. Tests run the delegate-multi scenario,
 * usually with a replaced event list. They check the pickers it opens, the process and bill entry
 * rows it builds, and the page-cache list of picked process ids that picks and deletions keep in
 * step with the rows. The pageCache entry isLatestVersion, which the process picker writes into
 * its parent, decides whether the picked rows keep a version.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The batch "new delegation" form.
 */
public class WorkflowMultiDelegateSettingPluginTest {

    private static JSONObject run(String events) {
        return Runs.run(Runs.withEvents(Runs.load("delegate-multi"), events));
    }

    private static JSONArray processRows(JSONObject result) {
        return result.getJSONObject("model").getJSONArray("processentryentity");
    }

    @Test
    public void pickersKeepToTheUserTypeAndTheMessageCentreSetsTheAssignor() {
        // The trustee picker is filtered to usertype 1, the same as on the single bill.
        JSONObject result = run("[{type:'beforeF7Select',key:'trusteeid'}]");
        assertEquals("[usertype = 1]", result.getJSONObject("view").getJSONArray("f7").getJSONObject(0).getString("filters"));

        JSONObject runFile = Runs.withEvents(Runs.load("delegate-multi"), "[]");
        runFile.put("parentForm", "wf_msg_center");
        // With no preset assignor, opening from the message center locks the assignor field and
        // rewords both checkbox captions for the assignor.
        runFile.getJSONObject("model").remove("assignorid");
        JSONObject view = Runs.run(runFile).getJSONObject("view");
        assertEquals(Boolean.FALSE, view.getJSONObject("enable").getBoolean("assignorid"));
        assertEquals("{\"sendmsgtoassignor\":\"委托的任务被处理后通知我\",\"receivetodotask\":\"委托期间我接收任务\"}", view.getJSONObject("captions").toJSONString());
    }

    @Test
    public void pickedProcessesReplaceTheProcessRows() {
        JSONObject result = Runs.run("delegate-multi");
        JSONObject picker = result.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_delegaprocdef", picker.getString("formId"));
        // The process picker is opened in multi-select mode, so one pick can add several rows.
        assertEquals(Boolean.TRUE, picker.getJSONObject("customParams").getBoolean("isMultiSelect"));
        JSONArray rows = processRows(result);
        assertEquals(2, rows.size());
        assertEquals("Proc_CG", rows.getJSONObject(1).getString("process_number"));
        assertEquals("4", rows.getJSONObject(1).getString("version"));
        // processEntryEntityIds holds the picked definition ids as a JSON array, in row order.
        assertEquals("[3001,3002]", result.getJSONObject("view").getJSONObject("pageCache").getString("processEntryEntityIds"));

        // Picking again replaces the rows; for the latest version no version is kept.
        JSONObject latest = Runs.withEvents(Runs.load("delegate-multi"), "[{type:'click',key:'addprocess'},{type:'closedCallBack',actionId:'addprocess',selectedRows:[{pk:3002}]},"
                + "{type:'click',key:'addprocess'},{type:'closedCallBack',actionId:'addprocess',selectedRows:[{pk:3001,number:'Proc_BX'}]}]");
        // A "true" isLatestVersion in the page cache, as the process picker leaves it after OK,
        // blanks the version and sets islatestversion on each row.
        latest.getJSONObject("pageCache").put("isLatestVersion", "true");
        rows = processRows(Runs.run(latest));
        // Only the second pick, 3001, remains, because every pick replaces the rows.
        assertEquals(1, rows.size());
        assertEquals("", rows.getJSONObject(0).getString("version"));
        assertTrue(rows.getJSONObject(0).getBooleanValue("islatestversion"));
    }

    @Test
    public void outsideUsersMayNotAddProcessesOrBills() {
        JSONObject runFile = Runs.withEvents(Runs.load("delegate-multi"), "[{type:'click',key:'addprocess'},{type:'click',key:'addbill'}]");
        runFile.getJSONObject("data").getJSONArray("bos_user").getJSONObject(0).put("usertype", 200);
        JSONObject view = Runs.run(runFile).getJSONObject("view");
        // Each click gets its own tip, so the text appears twice, and neither picker opens.
        assertEquals("您不是内部人员，无法使用该功能。您不是内部人员，无法使用该功能。", Runs.notes(view, "tip"));
        assertNull(view.get("formsShown"));
    }

    @Test
    public void pickedBillsReplaceTheBillRows() {
        JSONObject result = run("[{type:'click',key:'addbill'},{type:'closedCallBack',actionId:'addbill',"
                + "returnData:[{number:'pm_purorderbill',name:'采购订单'},{number:'er_dailyreimbursebill',name:'日常费用报销单'}]}]");
        JSONObject picker = result.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_selectentity", picker.getString("formId"));
        assertEquals(Boolean.TRUE, picker.getJSONObject("customParams").getBoolean("isMultiSelect"));
        JSONArray rows = result.getJSONObject("model").getJSONArray("billentryentity");
        // The bill rows follow the order the picker returned, and the bill number is turned into
        // its entity id 0V1D-CG.
        assertEquals("0V1D-CG", rows.getJSONObject(0).getString("entrabillid"));
        assertEquals("日常费用报销单", rows.getJSONObject(1).getString("bill_name"));
    }

    @Test
    public void nodeAndRuleGoToTheSelectedRow() {
        JSONObject result = Runs.run("delegate-multi");
        JSONArray shown = result.getJSONObject("view").getJSONArray("formsShown");
        // The node and rule dialogs work on row 1. The node picker gets that row's definition,
        // 3002, and the rule picker gets its bill number.
        assertEquals(3002L, shown.getJSONObject(1).getJSONObject("customParams").getLongValue("procDefId"));
        assertEquals("pm_purorderbill", shown.getJSONObject(2).getJSONObject("customParams").getString("entityNumber"));
        JSONObject row = processRows(result).getJSONObject(1);
        assertEquals("UserTask_5", row.getString("delegatenodeid"));
        assertEquals("采购经理审批", row.getString("process_delegatenode"));
        assertEquals("kd.fi.rule.BigOrder", row.getString("proces_delegateexpression"));
        assertEquals("大额订单", row.getString("process_condition"));
        // Row 0 is never given a node.
        assertNull(processRows(result).getJSONObject(0).get("delegatenodeid"));
    }

    @Test
    public void clearingAButtonTextClearsTheRowsRuleOrNode() {
        JSONObject runFile = Runs.load("delegate-multi");
        JSONArray events = runFile.getJSONArray("events");
        events.remove(events.size() - 1);
        // Blanking row 1's rule and node texts must clear the rule, the expression, the node id
        // and the node name.
        events.add(JSONObject.parseObject("{type:'propertyChanged',key:'process_condition',value:'',row:1}"));
        events.add(JSONObject.parseObject("{type:'propertyChanged',key:'process_delegatenode',value:'',row:1}"));
        JSONObject row = processRows(Runs.run(runFile)).getJSONObject(1);
        assertNull(row.get("process_delegaterule"));
        assertNull(row.get("proces_delegateexpression"));
        assertNull(row.get("delegatenodeid"));
        assertNull(row.get("delegatenodename"));
    }

    @Test
    public void deletingProcessRowsRebuildsThePickedIds() {
        JSONObject runFile = Runs.load("delegate-multi");
        JSONArray events = runFile.getJSONArray("events");
        events.remove(events.size() - 1);
        // Selects row 0 and deletes it, leaving 3002 as the only cached id.
        events.add(JSONObject.parseObject("{type:'selectRows',key:'processentryentity',selected:[0]}"));
        events.add(JSONObject.parseObject("{type:'doOperation',operation:'deleteentry',entry:'processentryentity'}"));
        assertEquals("[3002]", Runs.run(runFile).getJSONObject("view").getJSONObject("pageCache").getString("processEntryEntityIds"));
        events.add(JSONObject.parseObject("{type:'doOperation',operation:'deleteentry',entry:'processentryentity'}"));
        // A second delete removes the remaining row, and the cache then holds an empty string, not
        // "[]".
        assertEquals("", Runs.run(runFile).getJSONObject("view").getJSONObject("pageCache").getString("processEntryEntityIds"));
    }

    @Test
    public void okSavesOneSettingPerRowAndReturnsTheResult() {
        JSONObject result = Runs.run("delegate-multi");
        // OK returns succeed as the string "true" along with a message. It writes one
        // wf_delegatesetting per process row, which is two here.
        assertEquals("{\"succeed\":\"true\",\"message\":\"保存成功。\"}", result.getJSONObject("view").getJSONObject("returnData").toJSONString());
        JSONArray settings = result.getJSONObject("changed").getJSONArray("wf_delegatesetting");
        assertEquals(2, settings.size());
        assertEquals("UserTask_5", settings.getJSONObject(1).getString("delegatenodeid"));
        // The second log call records the operation log entry.
        assertEquals("addOpLog", result.getJSONArray("log").getJSONObject(1).getString("call"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));
    }

    @Test
    public void okNeedsAnAssignorAndAListForTheScope() {
        // With the events reduced to a single OK click, no rows exist. OK reports an empty list
        // and returns nothing.
        JSONObject runFile = Runs.withEvents(Runs.load("delegate-multi"), "[{type:'click',key:'btnok'}]");
        JSONObject view = Runs.run(runFile).getJSONObject("view");
        assertEquals("委托列表不能为空。", Runs.notes(view, "message"));
        assertNull(view.get("returnData"));

        // With the assignor removed as well, the tip asks for an assignor.
        runFile.getJSONObject("model").remove("assignorid");
        view = Runs.run(runFile).getJSONObject("view");
        assertEquals("请选择委托人。", Runs.notes(view, "tip"));
    }

    @Test
    public void closingWithChangesAsksFirst() {
        // A scope change makes the form dirty, so cancel asks for confirmation under
        // continue_close instead of closing. The detail names the changed field.
        JSONObject result = run("[{type:'propertyChanged',key:'scope',value:'2'},{type:'click',key:'btncancel'}]");
        JSONObject confirm = result.getJSONObject("view").getJSONArray("confirms").getJSONObject(0);
        assertEquals("continue_close", confirm.getString("callbackId"));
        assertEquals("scope", confirm.getString("detail"));
        assertEquals("{\"2\":\"返回编辑\",\"6\":\"直接退出\"}", confirm.getJSONObject("buttons").toJSONString());
        assertNull(result.getJSONObject("view").get("closed"));

        // Answering Yes closes the form. With no change at all, cancel closes at once.
        result = run("[{type:'propertyChanged',key:'scope',value:'2'},{type:'click',key:'btncancel'},"
                + "{type:'confirmCallBack',callbackId:'continue_close',result:'Yes'}]");
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));
        assertTrue(run("[{type:'click',key:'btncancel'}]").getJSONObject("view").getBooleanValue("closed"));
    }
}
