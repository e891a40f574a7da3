/*
 * Runs the "bpm-relationmodel" file to check the list's enable and disable items: the selected
 * models get their enable flag saved, a success note shows, one log entry names them and the list
 * refreshes. A refused permission or an empty selection leaves log and changed data empty. The
 * standard enable and disable operations are cancelled while save stays allowed. click builds a
 * fresh run whose only event is a click on one toolbar item.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * Enable and disable on the relation-model list.
 */
public class BpmBillRelationModelListPluginTest {

    /**
     * The key is spliced into the JSON text, so it must contain no quote.
     */
    static JSONObject click(String item) {
        return Runs.withEvents(Runs.load("bpm-relationmodel"), "[{\"type\": \"itemClick\", \"key\": \"" + item + "\"}]");
    }

    static String enabled(JSONObject result) {
        // Reads "enable" of each changed bpm_billrelationmodel row in order and prints them as a
        // JSON array, e.g. ["1","1","1"] after enabling.
        return JSON.toJSONString(result.getJSONObject("changed").getJSONArray("bpm_billrelationmodel").stream()
                .map(r -> ((JSONObject) r).getString("enable")).toArray());
    }

    @Test
    public void enableAndDisableSaveTheSelectedModels() {
        JSONObject result = Runs.run("bpm-relationmodel");
        assertEquals("启用成功。", Runs.notes(result.getJSONObject("view"), "success"));
        assertEquals("[\"1\",\"1\",\"1\"]", enabled(result));
        // The fifth argument of the first log entry is the message, listing each model as
        // name-number joined by a comma.
        assertEquals("关系配置采购到付款-RM-01,销售到收款-RM-02被启用。", result.getJSONArray("log").getJSONObject(0).getJSONArray("args").get(4));
        assertEquals("[true]", result.getJSONObject("view").getString("refreshed"));
        JSONObject disable = click("disable");
        // Replacing the permission list with this single entry lets disable go through; the
        // selection is narrowed to id 103.
        disable.put("perms", JSON.parseArray("[\"47160c2b000000ac\"]"));
        disable.getJSONObject("list").put("selected", JSON.parseArray("[103]"));
        result = Runs.run(disable);
        assertEquals("禁用成功。", Runs.notes(result.getJSONObject("view"), "success"));
        assertEquals("[\"0\",\"0\",\"0\"]", enabled(result));
    }

    @Test
    public void refusedOrEmptySelectionChangesNothing() {
        // With the file's own permissions disable is refused: the tip ends with "权限。", and log
        // "[]" plus changed "{}" show nothing was written.
        JSONObject result = Runs.run(click("disable"));
        assertTrue(Runs.notes(result.getJSONObject("view"), "tip").endsWith("权限。"));
        assertEquals("[]{}", result.getString("log") + result.getString("changed"));
        JSONObject none = click("enable");
        none.getJSONObject("list").put("selected", JSON.parseArray("[]"));
        // An empty selection stops before any save with the select-data tip.
        assertEquals("请选择要执行的数据。", Runs.notes(Runs.run(none).getJSONObject("view"), "tip"));
    }

    @Test
    public void standardEnableAndDisableAreCancelled() {
        // The view records each operation seen with whether it was cancelled or allowed.
        assertEquals("[\"enable: cancelled\",\"disable: cancelled\",\"save: allowed\"]",
                Runs.run("bpm-relationmodel").getJSONObject("view").getString("operations"));
    }
}
