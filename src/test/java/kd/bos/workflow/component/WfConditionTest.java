/*
 * Checks the workflow condition control by reading what two run files send to the client:
 * wfcondition for values, filter columns and type queries, and wfcondition-f7 for pickers and row
 * edits. A third file, wfcondition-check, plus replays with edited events, cover external users,
 * unknown users, empty picks and a cancelled change. calls gathers, in order, the args of every
 * controlMethods call of one client method. columns names the fields in the first argument of such
 * a call.
 */
package kd.bos.workflow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The workflow condition control.
 */
public class WfConditionTest {

    private static final JSONObject VALUES = Runs.run("wfcondition");
    private static final JSONObject F7 = Runs.run("wfcondition-f7");

    /** The arguments of each call of that client method, in order. */
    private static List<JSONArray> calls(JSONObject out, String method) {
        List<JSONArray> calls = new ArrayList<>();
        // A view without controlMethods gives an empty list.
        JSONArray all = out.getJSONObject("view").getJSONArray("controlMethods");
        for (int i = 0; all != null && i < all.size(); i++) {
            if (method.equals(all.getJSONObject(i).getString("method"))) {
                calls.add(all.getJSONObject(i).getJSONArray("args"));
            }
        }
        return calls;
    }

    private static String columns(JSONArray args) {
        StringBuilder names = new StringBuilder();
        // The first argument is read as the column array, and each column adds its fieldName.
        for (Object column : args.getJSONArray(0)) {
            names.append(((JSONObject) column).getString("fieldName")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void setValueMovesTypedValuesUnderTheirTypeAndLoadsThemOnTheClient() {
        // setValue moves a typed value under its type: the first row's value becomes commVal, the
        // second keeps its users, and the third's empty Transfer stays under value.
        JSONArray rows = calls(VALUES, "loadWfConditions").get(0).getJSONArray(0);
        assertEquals("BX-001", rows.getJSONObject(0).getString("commVal"));
        assertFalse(rows.getJSONObject(0).containsKey("value"));
        assertEquals("2001", rows.getJSONObject(1).getJSONArray("users").getJSONObject(0).getString("value"));
        assertEquals("", rows.getJSONObject(2).getJSONObject("value").getString("Transfer"));
        // The same rows are kept in view state under the control key and cached as the page's
        // value.
        assertEquals(rows, VALUES.getJSONObject("view").getJSONObject("viewState").getJSONArray("wfconditionap"));
        assertTrue(VALUES.getJSONObject("view").getJSONObject("pageCache").getString("value").startsWith("{\"wfconditionap\":[{\"commVal\":\"BX-001\""));
    }

    @Test
    public void getValueGivesTheClientRowsInTheSetShape() {
        // getValue returns rows in the shape setValue takes. The first row has a value and a left
        // bracket but no rightBracket key, and the second has an initiator list with aliases.
        JSONArray rows = VALUES.getJSONArray("results").getJSONArray(0);
        assertEquals("BX", rows.getJSONObject(0).getString("value"));
        assertEquals("(", rows.getJSONObject(0).getString("leftBracket"));
        assertFalse(rows.getJSONObject(0).containsKey("rightBracket"));
        assertEquals("张三", rows.getJSONObject(1).getJSONObject("value").getJSONArray("proc.initiator").getJSONObject(0).getString("alias"));
    }

    @Test
    public void filterColumnsAreSentWhenSetAndWhenBoundAndOnlyOneBillTypeBringsItsFields() {
        // There are two createFilterColumns calls. The second starts with the five fixed task and
        // process fields, then adds bill fields.
        List<JSONArray> created = calls(VALUES, "createFilterColumns");
        assertEquals(2, created.size());
        String names = columns(created.get(1));
        assertTrue(names, names.startsWith("task.entityNumber proc.initiator proc.lastAssignee Transfer circulated bill.org.id"));
        assertTrue(names, names.contains("bill.applier.id") && names.contains("bill.amount") && names.contains("bill.billno"));
        // addConditionParams carries the current user 1001.
        assertEquals("1001", calls(VALUES, "addConditionParams").get(0).getJSONObject(0).getString("currentUser"));
        // Bound at open without columns: only a logged error.
        assertEquals("[\"WfCondition: kd.bos.workflow.exception.WFException: 条件项为空\"]", VALUES.getJSONArray("logged").toJSONString());

        // With this setEntityIdAndFilters call, the columns stop at the five fixed fields with no
        // bill fields.
        JSONObject two = Runs.run(Runs.withEvents(Runs.load("wfcondition"),
                "[{'type':'control','key':'wfconditionap','method':'setEntityIdAndFilters','args':['er_bill',false,2]}]"));
        assertEquals("task.entityNumber proc.initiator proc.lastAssignee Transfer circulated", columns(calls(two, "createFilterColumns").get(0)));
    }

    @Test
    public void typeQueriesReadTheColumnTypes() {
        // Results 4 to 7 are the answers of the type queries, in call order.
        assertEquals("[true,false,true,false]", new JSONArray(VALUES.getJSONArray("results").subList(4, 8)).toJSONString());
    }

    @Test
    public void f7OpensTheFilteredListOnlyForInternalUsers() {
        JSONArray shown = F7.getJSONObject("view").getJSONArray("formsShown");
        // The user F7 lists enabled internal users and preselects 2001. It calls back with a key
        // joining form, client type, row and field with $.
        assertEquals("bos_user", shown.getJSONObject(0).getString("billFormId"));
        assertEquals("[enable = 1, usertype = 1]", shown.getJSONObject(0).getString("filters"));
        assertEquals("[\"2001\"]", shown.getJSONObject(0).getJSONArray("selectedRows").toJSONString());
        assertEquals("bos_user$1$0$proc.initiator", shown.getJSONObject(0).getString("closeCallBack"));
        // The bill-type F7 filters number to er_bill.
        assertEquals("[number in [er_bill]]", shown.getJSONObject(1).getString("filters"));

        // For an external user no form opens, and the tip text appears twice.
        JSONObject external = Runs.run("wfcondition-check").getJSONObject("view");
        assertNull(external.get("formsShown"));
        assertEquals("您不是内部人员，无法使用该功能。您不是内部人员，无法使用该功能。", Runs.notes(external, "tip"));
        JSONObject unknown = Runs.withEvents(Runs.load("wfcondition-check"),
                "[{'type':'control','key':'wfconditionap','method':'f7Click','args':['bos_user',false,1,0,'','in','proc.initiator','proc.initiator']}]");
        // User 4001, whose type cannot be found, gets a different tip and no form.
        unknown.put("user", "4001");
        JSONObject view = Runs.run(unknown).getJSONObject("view");
        assertNull(view.get("formsShown"));
        assertEquals("无法确定您的人员类型，请及时联系管理员处理。", Runs.notes(view, "tip"));
    }

    @Test
    public void pickedRowsGoToTheClientAndTheConditionRow() {
        List<JSONArray> set = calls(F7, "setF7Value");
        assertEquals(2, set.size());
        // The first setF7Value sends client type, field, row and the picked user's number, alias
        // and id. The second carries the bill type alias.
        assertEquals("{\"clientType\":1,\"valueNumber\":\"proc.initiator\",\"rowIndex\":0,\"value\":[{\"number\":\"u2001\",\"alias\":\"张三\",\"value\":\"2001\"}]}",
                set.get(0).getJSONObject(0).toJSONString());
        assertEquals("报销单", set.get(1).getJSONObject(0).getJSONArray("value").getJSONObject(0).getString("alias"));
        // The second click's itemKey carries the changed conditions as JSON.
        String changed = F7.getJSONObject("view").getJSONArray("itemClicks").getJSONObject(1).getString("itemKey");
        assertTrue(changed, changed.contains("\"proc.initiator\":[{\"number\":\"u2001\""));
        // A bill type pick rebuilds the columns with the bill's fields.
        assertEquals("task.entityNumber proc.initiator proc.lastAssignee Transfer circulated bill.billno", columns(calls(F7, "createFilterColumns").get(0)));

        // Closing the user F7 with no rows sends no client method at all.
        JSONObject none = Runs.run(Runs.withEvents(Runs.load("wfcondition-f7"), "[{'type':'control','key':'wfconditionap','method':'f7Click',"
                + "'args':['bos_user',true,1,0,'','in','proc.initiator','proc.initiator']},{'type':'closedCallBack','actionId':'bos_user$1$0$proc.initiator','selectedRows':[]}]"));
        assertNull(none.getJSONObject("view").get("controlMethods"));
    }

    @Test
    public void rowsAreAddedAndClearedAndTheBillTypeRemoved() {
        JSONArray clicks = F7.getJSONObject("view").getJSONArray("itemClicks");
        String added = clicks.getJSONObject(4).getString("itemKey");
        // Adding a row appends a task.entityNumber condition with empty brackets, logic and, and
        // an empty value.
        assertTrue(added, added.endsWith("{\"fieldName\":\"task.entityNumber\",\"compareType\":\"in\",\"rightBracket\":\"\",\"leftBracket\":\"\",\"logic\":\"and\",\"value\":{\"task.entityNumber\":\"\"}}]"));
        assertEquals(1, calls(F7, "addOneCondition").size());
        // Removing the bill type rebuilds the columns without bill fields and empties the cached
        // entityNumber.
        assertEquals("task.entityNumber proc.initiator proc.lastAssignee Transfer circulated", columns(calls(F7, "createFilterColumns").get(1)));
        assertEquals("", F7.getJSONObject("view").getJSONObject("pageCache").getString("entityNumber"));
        // deleteAllCondition gets 1, and the seventh click's itemKey is the text null.
        assertEquals("[1]", calls(F7, "deleteAllCondition").get(0).toJSONString());
        assertEquals("null", clicks.getJSONObject(6).getString("itemKey"));
    }

    @Test
    public void conditionChangeReachesListenersUnlessCancelled() {
        JSONArray clicks = F7.getJSONObject("view").getJSONArray("itemClicks");
        // Ten clicks: the last is onConditionChange, and view state keeps the Transfer row first.
        assertEquals(10, clicks.size());
        assertEquals("itemClick", clicks.getJSONObject(9).getString("event"));
        assertEquals("onConditionChange", clicks.getJSONObject(9).getString("operationKey"));
        assertEquals("Transfer", F7.getJSONObject("view").getJSONObject("viewState").getJSONArray("wfconditionap").getJSONObject(0).getString("fieldName"));

        // In the check run only a beforeItemClick reaches listeners, and one donothing call is
        // sent.
        JSONObject cancelled = Runs.run("wfcondition-check");
        assertEquals(1, cancelled.getJSONObject("view").getJSONArray("itemClicks").size());
        assertEquals("beforeItemClick", cancelled.getJSONObject("view").getJSONArray("itemClicks").getJSONObject(0).getString("event"));
        assertEquals(1, calls(cancelled, "donothing").size());
    }
}
