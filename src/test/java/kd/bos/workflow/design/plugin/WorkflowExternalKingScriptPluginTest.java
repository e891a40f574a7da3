/*
 * Drives the script manager form through recorded runs and checks its script grid, the forms it
 * opens, the buttons it shows and what it returns. Each test runs a named fixture as is, or loads
 * it, edits its params, config or events, and runs the edited copy. rows reaches the entry_script
 * grid of the model, scripts condenses that grid into one comparable string, and shown picks a
 * form the view opened, by opening order.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The script manager wf_script_manager.
 */
public class WorkflowExternalKingScriptPluginTest {

    /**
     * A result without a model object makes this throw a NullPointerException.
     */
    private static JSONArray rows(JSONObject result) {
        return result.getJSONObject("model").getJSONArray("entry_script");
    }

    /** number:enabled of every row, then whether each detail agrees with its row. */
    private static String scripts(JSONObject result) {
        // Entries are comma separated, and a trailing ! marks a row whose detail flag disagrees,
        // so kde01:false,kd.demo.AuditScript:true checks order, flags and agreement in one
        // comparison.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows(result).size(); i++) {
            JSONObject row = rows(result).getJSONObject(i);
            JSONObject detail = JSONObject.parseObject(row.getString("script_detail"));
            text.append(i > 0 ? "," : "").append(row.getString("number")).append(':').append(row.getBooleanValue("script_enabled"))
                    .append(detail.getBooleanValue("script_enabled") == row.getBooleanValue("script_enabled") ? "" : "!");
        }
        return text.toString();
    }

    /**
     * The index follows opening order: 0 is the first form the run showed, 1 the second.
     */
    private static JSONObject shown(JSONObject result, int index) {
        return result.getJSONObject("view").getJSONArray("formsShown").getJSONObject(index);
    }

    @Test
    public void scriptsLoadFromTheValueWithTheChosenOneEnabled() {
        assertEquals("kde01:false,kd.demo.AuditScript:true", scripts(Runs.run("script-load")));

        JSONObject runFile = Runs.load("script-load");
        // The value param is a JSON string, so it is parsed, given number kde01 and written back
        // as text; the flags then flip, showing that this number picks the enabled row.
        JSONObject value = JSONObject.parseObject(runFile.getJSONObject("params").getString("value"));
        runFile.getJSONObject("params").put("value", value.fluentPut("number", "kde01").toJSONString());
        assertEquals("kde01:true,kd.demo.AuditScript:false", scripts(Runs.run(runFile)));

        // A single script of the older shape is a KDE script in use.
        JSONObject legacy = Runs.run(Runs.withEvents(Runs.load("script-register-kde"), "[]"));
        assertEquals("KDE", rows(legacy).getJSONObject(0).getString("script_type"));
        assertEquals("kde01:true", scripts(legacy));

        // An empty scriptSource closes the view with returnData present but null; containsKey
        // tells this apart from a key never set.
        runFile.getJSONObject("params").put("value", "{\"scriptSource\":[]}");
        JSONObject empty = Runs.run(runFile);
        assertTrue(empty.getJSONObject("view").containsKey("returnData"));
        assertNull(empty.getJSONObject("view").get("returnData"));
        assertTrue(empty.getJSONObject("view").getBooleanValue("closed"));
    }

    @Test
    public void theRegisterButtonsFollowTheScriptPlatform() {
        // visible is compared as JSON text, so key order matters as well as the flags.
        assertEquals("{\"register_kingscript\":true,\"btn_register_kde\":false}",
                Runs.run("script-register-ui").getJSONObject("view").getString("visible"));
        JSONObject runFile = Runs.load("script-register-ui");
        // Dropping config swaps which register button shows, so the choice rests on configuration.
        runFile.remove("config");
        assertEquals("{\"register_kingscript\":false,\"btn_register_kde\":true}",
                Runs.run(runFile).getJSONObject("view").getString("visible"));
    }

    @Test
    public void aRegisteredKdeScriptIsAddedDisabledOnce() {
        JSONObject result = Runs.run("script-register-kde");
        // The KDE register dialog opens with an empty list as its value, and the new row is
        // appended disabled after kde01.
        assertEquals("wf_ext_interface_script", shown(result, 0).getString("formId"));
        assertEquals("[]", shown(result, 0).getJSONObject("customParams").getString("value"));
        assertEquals("kde01:true,kde02:false", scripts(result));
        assertEquals("回写金额", rows(result).getJSONObject(1).getString("desc"));
    }

    @Test
    public void aRegisteredKingScriptIsAddedDisabled() {
        JSONObject result = Runs.run("script-register-ks");
        assertEquals("ide_register_kingscript", shown(result, 0).getString("formId"));
        assertEquals("er_dailyreimbursebill", shown(result, 0).getJSONObject("customParams").getString("bizpagenumber"));
        JSONObject row = rows(result).getJSONObject(0);
        // The returned row keeps the id, type, name and description given by the KingScript
        // register form.
        assertEquals("2001 KingScript 审核回写 审核后回写", row.getString("id") + " " + row.getString("script_type") + " "
                + row.getString("script_name") + " " + row.getString("desc"));
        assertEquals("kd.demo.AuditScript:false", scripts(result));
    }

    @Test
    public void selectedKingScriptsAreAddedUnlessPresent() {
        JSONObject result = Runs.run("script-select-ks");
        assertEquals("ide_register_ks_plugin", shown(result, 0).getString("formId"));
        assertEquals("true", shown(result, 0).getJSONObject("customParams").getString("loadExtendAppIds"));
        // AuditScript keeps its enabled flag, and only NotifyScript is appended, disabled.
        assertEquals("kd.demo.AuditScript:true,kd.demo.NotifyScript:false", scripts(result));
    }

    @Test
    public void oneSelectedScriptOpensInItsEditor() {
        JSONObject result = Runs.run("script-edit");
        assertEquals("请选择要执行的数据。选择数据超过1条。", Runs.notes(result.getJSONObject("view"), "tip"));
        JSONObject kingScript = shown(result, 0);
        // A KingScript row opens its register form in a new window, carrying the service app id
        // and the parent page id.
        assertEquals("ide_register_ts_plugin NewWindow", kingScript.getString("formId") + " " + kingScript.getString("showType"));
        assertEquals("er", kingScript.getJSONObject("customParams").getString("ServiceAppId"));
        assertEquals("parent", kingScript.getJSONObject("customParams").getString("bizPageId"));
        assertEquals("ide_edit_ks_plugin", shown(result, 1).getString("formId"));
        // The KDE editor enabled its script: the others are switched off.
        assertEquals("发送审批通知", rows(result).getJSONObject(0).getString("desc"));
        assertEquals("kde01:true,kd.demo.AuditScript:false", scripts(result));

        JSONObject runFile = Runs.load("script-edit");
        // Without config the script platform counts as off: the tip gains a sentence saying
        // editing is not supported, and only one form opens.
        runFile.remove("config");
        result = Runs.run(runFile);
        assertTrue(Runs.notes(result.getJSONObject("view"), "tip").endsWith("条。脚本开发平台未启用，暂不支持编辑。"));
        assertEquals(1, result.getJSONObject("view").getJSONArray("formsShown").size());
    }

    @Test
    public void enablingAScriptDisablesTheOthers() {
        assertEquals("kde01:false,kd.demo.AuditScript:false,kd.demo.NotifyScript:true", scripts(Runs.run("script-enable")));
    }

    @Test
    public void confirmReturnsAllScriptsWithTheEnabledOne() {
        JSONObject result = Runs.run("script-confirm");
        // The first confirm, with no enabled row, is refused with a tip; the later one returns the
        // enabled number and every row as JSON strings, each parsed to read its flag.
        assertEquals("没有启用的脚本，请选择一个脚本启用。", Runs.notes(result.getJSONObject("view"), "tip"));
        JSONObject returned = result.getJSONObject("view").getJSONObject("returnData");
        assertEquals("kde01", returned.getString("number"));
        assertEquals(2, returned.getJSONArray("scriptSource").size());
        assertFalse(JSONObject.parseObject(returned.getJSONArray("scriptSource").getString(1)).getBooleanValue("script_enabled"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));
    }
}
