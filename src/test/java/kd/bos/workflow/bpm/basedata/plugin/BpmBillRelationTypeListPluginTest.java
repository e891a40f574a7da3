/*
 * Runs the "bpm-relationtype" file to check the relation-type list: a filter keeps the fixed type
 * out of the list, enable and disable save the flag, log the types and update the listed rows, and
 * types still used by a relation model can be neither disabled nor deleted. A permission refusal
 * is logged with a null first argument. When the usage table is absent, disable writes nothing and
 * delete is cancelled. run swaps in both the events and the selected ids.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The relation-type list hides the fixed type, enables and disables types and keeps
 * types in use.
 */
public class BpmBillRelationTypeListPluginTest {

    /**
     * Both the events and the selection are given as JSON text; the file is loaded fresh each
     * call.
     */
    static JSONObject run(String events, String selected) {
        JSONObject file = Runs.withEvents(Runs.load("bpm-relationtype"), events);
        file.getJSONObject("list").put("selected", JSON.parseArray(selected));
        return Runs.run(file);
    }

    @Test
    public void listHidesTheFixedType() {
        // These two events build the list; a row with the fixed type's id is added to the data
        // first.
        JSONObject file = Runs.withEvents(Runs.load("bpm-relationtype"), "[{type: 'setFilter'}, {type: 'beforeCreateListDataProvider'}]");
        file.getJSONObject("data").getJSONArray("bpm_billrelationtype").add(JSON.parseObject("{id: 1276850103339983872, number: 'T-FIX'}"));
        JSONObject listData = Runs.run(file).getJSONObject("view").getJSONObject("listData");
        // The filter text comes from a plain run and the count from the run with the added row;
        // the list must report 3 rows and the filter must exclude that id.
        assertEquals("[id != 1276850103339983872] 3", Runs.run("bpm-relationtype").getJSONObject("view").getString("filters") + " " + listData.get("count"));
        assertEquals(3, listData.getJSONArray("rows").size());
    }

    @Test
    public void enableAndDisableSaveLogAndUpdateTheList() {
        JSONObject result = Runs.run("bpm-relationtype");
        assertEquals("启用成功。禁用成功。", Runs.notes(result.getJSONObject("view"), "success"));
        // The second log entry belongs to disable; its fifth argument lists each type as
        // name-number joined by a comma.
        assertEquals("关系类型采购关系-T-PUR,销售关系-T-SAL被禁用。", result.getJSONArray("log").getJSONObject(1).getJSONArray("args").get(4));
        // The first changed row is saved with enable "0", and "updated" holds "*" once per updated
        // row.
        assertEquals("0 [\"*\",\"*\"]", result.getJSONObject("changed").getJSONArray("bpm_billrelationtype").getJSONObject(0).getString("enable")
                + " " + result.getJSONObject("view").getString("updated"));
        // Types 202 and 203 are in use, so disable shows the in-use tip and writes neither log nor
        // changes.
        JSONObject used = run("[{\"type\": \"itemClick\", \"key\": \"disable\"}]", "[202, 203]");
        assertEquals("单据关系配置在使用中，不能禁用。", Runs.notes(used.getJSONObject("view"), "tip"));
        assertEquals("[]{}", used.getString("log") + used.getString("changed"));
        JSONObject refused = Runs.withEvents(Runs.load("bpm-relationtype"), "[{\"type\": \"itemClick\", \"key\": \"enable\"}]");
        // With this single permission enable is refused; the log's fifth argument then starts with
        // "[越权访问：" and its first argument is null.
        refused.put("perms", JSON.parseArray("[\"47160c2b000000ac\"]"));
        JSONObject log = Runs.run(refused).getJSONArray("log").getJSONObject(0);
        assertTrue(log.getJSONArray("args").getString(4).startsWith("[越权访问：") && log.getJSONArray("args").get(0) == null);
    }

    @Test
    public void typesInUseAreNotDeleted() {
        // Selecting 201 and 203 for delete cancels the operation and shows the in-use tip.
        JSONObject view = run("[{\"type\": \"beforeDoOperation\", \"operation\": \"delete\"}]", "[201, 203]").getJSONObject("view");
        assertEquals("[\"delete: cancelled\"] 单据关系配置在使用中，不能删除。", view.getString("operations") + " " + Runs.notes(view, "tip"));
        // The plain run records delete allowed and enable cancelled, in that order.
        assertEquals("[\"delete: allowed\",\"enable: cancelled\"]", Runs.run("bpm-relationtype").getJSONObject("view").getString("operations"));
        // the usage cannot be read (no relation model table): neither disable nor delete goes through
        JSONObject unknown = Runs.withEvents(Runs.load("bpm-relationtype"), "[{type: 'itemClick', key: 'disable'}, {type: 'beforeDoOperation', operation: 'delete'}]");
        unknown.getJSONObject("tables").remove("t_bpm_relationmodel");
        JSONObject result = Runs.run(unknown);
        // Log, changed data and operations are joined into one string, so "[]{}" means nothing
        // written and the delete was cancelled.
        assertEquals("[]{} [\"delete: cancelled\"]", result.getString("log") + result.getString("changed") + " " + result.getJSONObject("view").getString("operations"));
    }
}
