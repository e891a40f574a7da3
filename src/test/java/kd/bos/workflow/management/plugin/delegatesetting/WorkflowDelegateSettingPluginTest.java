/*
 * Drives the single delegation setting bill through the delegate-setting and delegate-setting-edit
 * scenarios. It checks how the bill's pickers, field visibility, model values and save checks
 * respond. Most tests load a scenario and change one piece of it: its model, stored data, opening
 * context or event list. They then run it and read the view, model, changed rows and call log from
 * the result. The two helpers edit a loaded run file in place and return it, so they chain with
 * Runs.withEvents before Runs.run. Tests that drop the last event or replace event 9 depend on the
 * scenario's event order.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The delegation setting bill wf_delegatesetting.
 */
public class WorkflowDelegateSettingPluginTest {

    /**
     * Places the bill under the delegation list inside the message center, two levels up. These
     * tests use this opening context for their message-center behaviour.
     */
    private static JSONObject fromMessageCenter(JSONObject runFile) {
        runFile.put("parentForm", "wf_delegatesettinglist");
        runFile.put("grandparentForm", "wf_msg_center");
        return runFile;
    }

    /**
     * Overwrites usertype on the first stored bos_user row. Passing null leaves the type unset
     * instead of removing the row.
     */
    private static JSONObject userType(JSONObject runFile, Object type) {
        runFile.getJSONObject("data").getJSONArray("bos_user").getJSONObject(0).put("usertype", type);
        return runFile;
    }

    @Test
    public void pickersKeepToTheUserTypeAndFlagTheProcessPicker() {
        JSONArray f7 = Runs.run("delegate-setting").getJSONObject("view").getJSONArray("f7");
        // The person picker is filtered to usertype 1. The process picker gets openFromNonProcDef
        // as its only custom parameter.
        assertEquals("[usertype = 1]", f7.getJSONObject(0).getString("filters"));
        assertEquals("{\"openFromNonProcDef\":true}", f7.getJSONObject(1).getJSONObject("customParams").toJSONString());

        // Opened from the message center, the process picker also gets openFromMsgCenter set to
        // true.
        f7 = Runs.run(fromMessageCenter(Runs.load("delegate-setting"))).getJSONObject("view").getJSONArray("f7");
        assertEquals(Boolean.TRUE, f7.getJSONObject(1).getJSONObject("customParams").getBoolean("openFromMsgCenter"));

        // With no user type, the person picker is cancelled instead of filtered.
        f7 = Runs.run(userType(Runs.load("delegate-setting"), null)).getJSONObject("view").getJSONArray("f7");
        assertTrue(f7.getJSONObject(0).getBooleanValue("cancel"));
    }

    @Test
    public void openingFromTheMessageCentreMakesTheUserTheAssignor() {
        JSONObject runFile = fromMessageCenter(Runs.withEvents(Runs.load("delegate-setting"), "[]"));
        // The preset assignor 2002 must be overwritten by user 1001, the same id that the save
        // checks below treat as the assignor.
        runFile.getJSONObject("model").put("assignorid", 2002);
        JSONObject result = Runs.run(runFile);
        assertEquals(1001L, result.getJSONObject("model").getJSONObject("assignorid").getLongValue("id"));
        // After that the assignor field is locked, and the notify checkbox caption is reworded for
        // the assignor.
        assertEquals(Boolean.FALSE, result.getJSONObject("view").getJSONObject("enable").getBoolean("assignorid"));
        assertEquals("委托的任务被处理后通知我", result.getJSONObject("view").getJSONObject("captions").getString("sendmsgtoassignor"));
        // These load-time changes must not leave dataChanged set on the model.
        assertFalse(result.getJSONObject("model").getBooleanValue("dataChanged"));
    }

    @Test
    public void aStoredSettingWithoutTargetOpensForAllTasks() {
        // With the events emptied, only the load of the stored setting runs. That setting has no
        // process or bill target, so scope falls back to "3" and all four scope fields are hidden.
        JSONObject runFile = Runs.withEvents(Runs.load("delegate-setting-edit"), "[]");
        JSONObject result = Runs.run(runFile);
        assertEquals("3", result.getJSONObject("model").getString("scope"));
        assertEquals("{\"sv_processdefinitionid\":false,\"sv_delegatenodename\":false,\"entrabillname\":false,\"sv_delegaterule\":false}",
                result.getJSONObject("view").getJSONObject("visible").toJSONString());
    }

    @Test
    public void theScopeShowsItsFieldsForInsideUsersOnly() {
        // Scope "2" shows only the bill field. The process, node and rule fields stay hidden.
        String events = "[{type:'propertyChanged',key:'scope',value:'2'}]";
        JSONObject visible = Runs.run(Runs.withEvents(Runs.load("delegate-setting"), events)).getJSONObject("view").getJSONObject("visible");
        assertEquals("{\"sv_processdefinitionid\":false,\"sv_delegatenodename\":false,\"entrabillname\":true,\"sv_delegaterule\":false}", visible.toJSONString());

        // For user type 200 the same scope change gets the not-an-insider tip and the bill field
        // stays hidden. An unset type gets a different tip.
        JSONObject view = Runs.run(userType(Runs.withEvents(Runs.load("delegate-setting"), events), 200)).getJSONObject("view");
        assertEquals("您不是内部人员，无法使用该功能。", Runs.notes(view, "tip"));
        assertFalse(view.getJSONObject("visible").getBoolean("entrabillname"));
        view = Runs.run(userType(Runs.withEvents(Runs.load("delegate-setting"), events), null)).getJSONObject("view");
        assertEquals("无法确定您的人员类型，请及时联系管理员处理。", Runs.notes(view, "tip"));
    }

    @Test
    public void processNodeAndRuleArePickedInTheirDialogs() {
        JSONObject result = Runs.run("delegate-setting");
        JSONArray shown = result.getJSONObject("view").getJSONArray("formsShown");
        assertEquals("wf_delegaprocdef", shown.getJSONObject(0).getString("formId"));
        assertEquals("[0]", shown.getJSONObject(0).getJSONObject("customParams").getString("selectedRows"));
        // The node picker gets the newest definition of the process's model.
        assertEquals(3003L, shown.getJSONObject(1).getJSONObject("customParams").getLongValue("procDefId"));
        assertEquals("0V1D-BX", shown.getJSONObject(2).getJSONObject("customParams").getString("entityId"));
        JSONObject model = result.getJSONObject("model");
        // The picked process fills its id, its display name and the latest-version flag. The node
        // and rule dialogs then fill the node id and name, the expression and the rule text.
        assertEquals(3001L, model.getJSONObject("processdefinitionid").getLongValue("id"));
        assertEquals("费用报销审批", model.getString("sv_processdefinitionid"));
        assertTrue(model.getBooleanValue("islatestversion"));
        assertEquals("UserTask_2", model.getString("delegatenodeid"));
        assertEquals("部门经理审批", model.getString("sv_delegatenodename"));
        assertEquals("amount > 5000", model.getString("delegateexpression"));
        // The rule text is multilingual: en_US keeps the English wording, while sv_delegaterule
        // shows the Chinese wording.
        assertEquals("Amount over 5000", model.getJSONObject("deleruleshowtext").getString("en_US"));
        assertEquals("金额大于5000", model.getString("sv_delegaterule"));
    }

    @Test
    public void theBillIsPickedByNumberAndAnEmptyRuleClearsTheRule() {
        // Sets scope "2", picks a bill by number, picks a rule, then returns an empty rule. The
        // last callback is the one that must clear the rule.
        JSONObject runFile = Runs.withEvents(Runs.load("delegate-setting"), "[{type:'propertyChanged',key:'scope',value:'2'},"
                + "{type:'click',key:'entrabillname'},{type:'closedCallBack',actionId:'entrabillname',returnData:{name:'采购订单',number:'pm_purorderbill'}},"
                + "{type:'click',key:'sv_delegaterule'},{type:'closedCallBack',actionId:'sv_delegaterule',returnData:{expression:'x',showtext:{zh_CN:'条件'}}},"
                + "{type:'closedCallBack',actionId:'sv_delegaterule',returnData:{}}]");
        JSONObject result = Runs.run(runFile);
        JSONObject picker = result.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_selectentity", picker.getString("formId"));
        assertEquals("[\"er_dailyreimbursebill\",\"pm_purorderbill\"]", picker.getJSONObject("customParams").getString("NodeEntityNumbers"));
        JSONObject model = result.getJSONObject("model");
        // The bill comes back as the number pm_purorderbill, but the model stores the entity id
        // 0V1D-CG that belongs to that number.
        assertEquals("0V1D-CG", model.getJSONObject("entrabillid").getString("id"));
        assertEquals("采购订单", model.getString("entrabillname"));
        // The empty rule result clears both the stored rule and its shown text, and the rule field
        // stays visible.
        assertNull(model.get("delegaterule"));
        assertNull(model.get("sv_delegaterule"));
        assertTrue(result.getJSONObject("view").getJSONObject("visible").getBooleanValue("sv_delegaterule"));
    }

    @Test
    public void clearingTextsClearsWhatTheyStandFor() {
        JSONObject runFile = Runs.load("delegate-setting");
        JSONArray events = runFile.getJSONArray("events");
        // Drops the scenario's last event and instead blanks the node and rule texts. The ids,
        // names and expressions behind them must be cleared, while the process stays set.
        events.remove(events.size() - 1);
        events.add(JSONObject.parseObject("{type:'propertyChanged',key:'sv_delegatenodename',value:''}"));
        events.add(JSONObject.parseObject("{type:'propertyChanged',key:'sv_delegaterule',value:''}"));
        JSONObject model = Runs.run(runFile).getJSONObject("model");
        assertNull(model.get("delegatenodeid"));
        assertNull(model.get("delegatenodename"));
        assertNull(model.get("delegaterule"));
        assertNull(model.get("deleruleshowtext"));
        assertEquals(3001L, model.getJSONObject("processdefinitionid").getLongValue("id"));
    }

    @Test
    public void saveKeepsTheScopeFieldsAndWritesTheHistoryRow() {
        JSONObject result = Runs.run("delegate-setting");
        // operations records each operation together with whether it was allowed or cancelled.
        assertEquals("[\"save: allowed\"]", result.getJSONObject("view").getString("operations"));
        // A successful save writes one wf_hidelegatesetting row that copies the process, the node
        // and the new setting's own id.
        JSONObject history = result.getJSONObject("changed").getJSONArray("wf_hidelegatesetting").getJSONObject(0);
        assertEquals(3001L, history.getLongValue("processDefinitionId"));
        assertEquals("UserTask_2", history.getString("delegateNodeId"));
        assertEquals(result.getJSONObject("model").getLongValue("id"), history.getLongValue("delegateId"));
        assertEquals("saveOrUpdateEntity", result.getJSONArray("log").getJSONObject(0).getString("call"));
        // A bill name left over in the model does not push out the process-scope values. Node and
        // expression are still written to history.
        JSONObject leftoverBill = Runs.load("delegate-setting");
        leftoverBill.getJSONObject("model").put("entrabillname", "采购订单");
        history = Runs.run(leftoverBill).getJSONObject("changed").getJSONArray("wf_hidelegatesetting").getJSONObject(0);
        assertEquals("UserTask_2 amount > 5000", history.getString("delegateNodeId") + " " + history.getString("delegateExpression"));

        JSONObject failedSave = Runs.load("delegate-setting");
        // Replacing event 9 with a failed save result means no history row is written. changed may
        // then be missing entirely, hence the null guard.
        failedSave.getJSONArray("events").set(9, JSONObject.parseObject("{type:'afterDoOperation',operation:'save',success:false}"));
        JSONObject changed = Runs.run(failedSave).getJSONObject("changed");
        assertNull(changed == null ? null : changed.get("wf_hidelegatesetting"));
    }

    @Test
    public void saveChecksPeopleAndPeriod() {
        // Each case gives the field, the value to set (null clears it), the note kind and the
        // expected text. 1001 as trustee equals the assignor, and the start time lies in the past.
        String[][] cases = {
            {"assignorid", null, "tip", "请选择委托人。"},
            {"trusteeid", "1001", "error", "委托人和受托人不能是同一个人。"},
            {"starttime", "1577836800000", "error", "“委托期间”的“开始时间”不得早于当前时间。"},
            {"endtime", null, "tip", "请选择“委托期间”。"},
        };
        for (String[] each : cases) {
            JSONObject runFile = Runs.withEvents(Runs.load("delegate-setting"), "[{type:'doOperation',operation:'save'}]");
            // Values go into the model as Long because it holds ids and times as numbers.
            runFile.getJSONObject("model").put(each[0], each[1] == null ? null : Long.valueOf(each[1]));
            JSONObject result = Runs.run(runFile);
            assertEquals(each[3], Runs.notes(result.getJSONObject("view"), each[2]));
            // Every failing check must cancel the save, not only show its note.
            assertEquals("[\"save: cancelled\"]", result.getJSONObject("view").getString("operations"));
        }
    }

    @Test
    public void anEnabledSettingMayNotRepeatAnotherOrCloseARing() {
        // The edit scenario's stored data holds a setting equal to this one. The save stops with
        // the already-exists error before any call is logged.
        JSONObject result = Runs.run("delegate-setting-edit");
        assertEquals("该委托设置已存在，无需重复保存。", Runs.notes(result.getJSONObject("view"), "error"));
        assertTrue(result.getJSONArray("log").isEmpty());

        JSONObject ring = Runs.load("delegate-setting-edit");
        // Without stored row 1 the duplicate check passes. The remaining settings lead from the
        // trustee back to the assignor, so the ring check fires.
        ring.getJSONObject("data").getJSONArray("wf_delegatesetting").remove(1);
        result = Runs.run(ring);
        assertEquals("受托人[张三]已直接或间接委托给委托人[王五]，不能形成委托环。", Runs.notes(result.getJSONObject("view"), "error"));
        assertEquals("[\"save: cancelled\"]", result.getJSONObject("view").getString("operations"));

        JSONObject noRing = Runs.load("delegate-setting-edit");
        // fluentRemove returns the array, so row 3 goes first and then row 1. Removing the higher
        // index first keeps index 1 pointing at the original row 1, and with both rows gone no
        // ring remains.
        noRing.getJSONObject("data").getJSONArray("wf_delegatesetting").fluentRemove(3).remove(1);
        assertEquals("[\"save: allowed\"]", Runs.run(noRing).getJSONObject("view").getString("operations"));
    }
}
