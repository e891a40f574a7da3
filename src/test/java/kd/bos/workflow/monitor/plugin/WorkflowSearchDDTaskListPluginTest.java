/*
 * Runs the to-do comparison form from the searchdd-query run file and reads its result rows from
 * the model's entryentity. Tests edit the model (status, user), the dingtalk_todo data or the
 * t_bas_immapping table, then check the rows and the tips or errors. Row order is fixed: dt-1 and
 * the other leading to-dos first, local task 601 next when the local comparison runs, and dt-gone
 * last.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * Comparing a user's DingTalk to-dos with the ones the workflow pushed.
 */
public class WorkflowSearchDDTaskListPluginTest {

    /**
     * Result rows are the model's entryentity list, one per to-do or task.
     */
    private static JSONArray rows(JSONObject result) {
        return result.getJSONObject("model").getJSONArray("entryentity");
    }

    @Test
    public void openingHidesQueryAgainAndTheUserPickerKeepsToTheUserType() {
        JSONObject view = Runs.run("searchdd-query").getJSONObject("view");
        // On opening, btnqueryagain is hidden and the user picker is limited to usertype 1.
        assertFalse(view.getJSONObject("visible").getBoolean("btnqueryagain"));
        JSONObject f7 = view.getJSONArray("f7").getJSONObject(0);
        assertFalse(f7.getBooleanValue("cancel"));
        assertEquals("[usertype = 1]", f7.getString("filters"));

        // A beforeF7Select on user 9999, whose type cannot be found, cancels the picker and shows
        // a "cannot determine your person type" tip.
        JSONObject unknownType = Runs.withEvents(Runs.load("searchdd-query"), "[{type:'beforeF7Select',key:'user'}]");
        unknownType.put("user", "9999");
        view = Runs.run(unknownType).getJSONObject("view");
        assertTrue(view.getJSONArray("f7").getJSONObject(0).getBooleanValue("cancel"));
        assertEquals("无法确定您的人员类型，请及时联系管理员处理。", Runs.notes(view, "tip"));
    }

    @Test
    public void dingTalkRowsComeFirstThenLocalOnlyRows() {
        JSONObject freshForm = Runs.load("searchdd-query");
        // Without status, local tasks are compared: dt-1 has no taskid, 601 is a local-only task,
        // and dt-gone has no title.
        freshForm.getJSONObject("model").remove("status");
        JSONArray rows = rows(Runs.run(freshForm));
        assertEquals(3, rows.size());
        assertEquals("dt-1", rows.getJSONObject(0).getString("todoid"));
        assertNull(rows.getJSONObject(0).getString("taskid"));
        assertEquals("601", rows.getJSONObject(1).getString("taskid"));
        assertEquals("dt-gone", rows.getJSONObject(2).getString("todoid"));
        assertNull(rows.getJSONObject(2).getString("title"));
    }

    @Test
    public void allStatusesSkipTheLocalComparison() {
        JSONObject runFile = Runs.load("searchdd-query");
        // Status -1 skips the local comparison, so the second row carries no taskid and dt-3 comes
        // last.
        runFile.getJSONObject("model").put("status", "-1");
        JSONArray rows = rows(Runs.run(runFile));
        assertEquals(3, rows.size());
        assertEquals("dt-3", rows.getJSONObject(2).getString("todoid"));
        assertNull(rows.getJSONObject(1).getString("taskid"));
    }

    @Test
    public void moreThanOnePageIsReadToTheEnd() {
        JSONObject runFile = Runs.load("searchdd-query");
        JSONArray todos = runFile.getJSONObject("data").getJSONArray("dingtalk_todo");
        // Adding 60 to-dos for ding-2001 gives 63 rows in all (3 + 60); the added p0 to p59 sit at
        // indexes 2 to 61, so p59 is at 61 and dt-gone stays last at 62.
        for (int i = 0; i < 60; i++) {
            todos.add(JSONObject.parseObject("{openId:'ding-2001',status:0,taskId:'p" + i + "'}"));
        }
        JSONArray rows = rows(Runs.run(runFile));
        assertEquals(63, rows.size());
        assertEquals("p59", rows.getJSONObject(61).getString("todoid"));
        assertEquals("dt-gone", rows.getJSONObject(62).getString("todoid"));
    }

    @Test
    public void userAndDingTalkAccountAreRequired() {
        JSONObject noUser = Runs.load("searchdd-query");
        // Without a user, the run reports "user cannot be empty" and returns no rows.
        noUser.getJSONObject("model").remove("user");
        JSONObject result = Runs.run(noUser);
        assertEquals("用户不可为空", Runs.notes(result.getJSONObject("view"), "error"));
        assertTrue(rows(result).isEmpty());

        JSONObject noAccount = Runs.load("searchdd-query");
        // Dropping the first t_bas_immapping row leaves the user without a mapped account, which
        // is reported as an error.
        noAccount.getJSONObject("tables").getJSONArray("t_bas_immapping").remove(0);
        assertEquals("该用户的钉钉账号不能为空。", Runs.notes(Runs.run(noAccount).getJSONObject("view"), "error"));
    }
}
