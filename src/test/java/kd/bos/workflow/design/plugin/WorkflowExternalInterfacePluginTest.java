/*
 * Tests the external interface page wf_extitf, which edits a value whose type is an operation, a
 * plug-in class or a script. Each test runs a recorded run, or a copy with its events replaced by
 * an empty list to see only the load, and reads model fields, visible panels, captions and forms
 * shown. Embedded cases differ from dialog ones in where the confirmed value and tips go: the
 * results list and the parent, rather than returnData and closing the page.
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
 * The external interface page wf_extitf (a dialog, or embedded in the designer).
 */
public class WorkflowExternalInterfacePluginTest {

    private static JSONObject view(JSONObject result) {
        // Returns only the view part of a run result; the model and parent sit beside it.
        return result.getJSONObject("view");
    }

    @Test
    public void aStoredValueOpensWithItsTypeFieldsAndPanel() {
        JSONObject result = Runs.run("extitf-load");
        assertEquals("{\"operation\":\"操作\",\"class\":\"插件\",\"script\":\"脚本\"}",
                view(result).getJSONObject("comboItems").getString("typefield"));
        assertEquals("operation", view(result).getJSONObject("pageCache").getString("defaultType"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("kd.demo.ValidatePlugin", model.getString("pluginfield"));
        // The parameter text joins the parameter names with commas.
        assertEquals("金额上限,部门", model.getString("sv_parameterfield"));
        // The params field holds JSON text, and its first entry's value is 5000.
        assertEquals("5000", JSONArray.parseArray(model.getString("pluginparamsfield")).getJSONObject(0).getString("value"));
        assertTrue(model.getBooleanValue("microservice"));
        // Only btn_panel, classpanel and parameterpanel appear in the visible map, all set true.
        assertEquals("{\"btn_panel\":true,\"classpanel\":true,\"parameterpanel\":true}", view(result).getString("visible"));

        // From the designer the params come in a context; other parents leave the micro-service flag off.
        result = Runs.run(Runs.withEvents(Runs.load("extitf-embed"), "[]"));
        // The context gives submit as the operation and makes the operation panel visible.
        assertEquals("submit", result.getJSONObject("model").getString("operationfield"));
        assertTrue(view(result).getJSONObject("visible").getBooleanValue("operationpanel"));
        assertFalse(result.getJSONObject("model").getBooleanValue("microservice"));

        // A context without types and without a value falls back to the plug-in panel.
        JSONObject runFile = Runs.withEvents(Runs.load("extitf-embed"), "[]");
        runFile.getJSONObject("params").getJSONObject("context").remove("types");
        runFile.getJSONObject("params").remove("value");
        result = Runs.run(runFile);
        assertNull(result.get("error"));
        assertTrue(view(result).getJSONObject("visible").getBooleanValue("classpanel"));
        // With no value, the type stays unset while classpanel is shown.
        assertNull(result.getJSONObject("model").get("typefield"));
    }

    @Test
    public void switchingTheTypeSwitchesThePanels() {
        JSONObject result = Runs.run("extitf-switch");
        // Switching to the plug-in type sets all five panels explicitly, hiding the operation and
        // script panels.
        assertEquals("{\"btn_panel\":true,\"classpanel\":true,\"operationpanel\":false,\"parameterpanel\":true,\"scriptpanel\":false}",
                view(result).getString("visible"));
        assertEquals("插件参数：", view(result).getJSONObject("captions").getString("sv_parameterfield"));

        JSONObject runFile = Runs.load("extitf-switch");
        // hideParameterConfig in params keeps the parameter panel hidden even for the plug-in
        // type.
        runFile.getJSONObject("params").put("hideParameterConfig", true);
        assertFalse(view(Runs.run(runFile)).getJSONObject("visible").getBooleanValue("parameterpanel"));
    }

    @Test
    public void theOperationIsPickedInItsDialog() {
        JSONObject result = Runs.run("extitf-operation");
        JSONObject shown = view(result).getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_extitf_operation", shown.getString("formId"));
        // The operation dialog gets the bill entity, single-pick mode and the allowed operations;
        // its pick then lands in operationfield as audit.
        assertEquals("{\"optionalActions\":{\"optionalOperations\":[\"submit\",\"audit\"]},\"operationSingle\":true,\"entityId\":\"0V1D-BX\"}",
                shown.getString("customParams"));
        assertEquals("audit", result.getJSONObject("model").getString("operationfield"));
    }

    @Test
    public void pluginParametersAreEditedAndClearedWithTheirText() {
        JSONObject result = Runs.run("extitf-parameter");
        JSONArray shown = view(result).getJSONArray("formsShown");
        assertEquals("插件参数", shown.getJSONObject(0).getString("caption"));
        JSONObject model = result.getJSONObject("model");
        // The second form opened is given the current params JSON as its value.
        assertEquals(model.getString("pluginparamsfield"), shown.getJSONObject(1).getJSONObject("customParams").getString("value"));
        // en_US: the English name, else the international name.
        assertEquals("Amount limit,dept", model.getString("sv_parameterfield"));

        JSONObject runFile = Runs.load("extitf-parameter");
        // fastjson reads this lenient JSON with single quotes and bare keys. Clearing the
        // parameter text to empty also clears the params field.
        runFile.getJSONArray("events").add(JSONObject.parseObject("{type:'propertyChanged',key:'sv_parameterfield',value:''}"));
        assertNull(Runs.run(runFile).getJSONObject("model").get("pluginparamsfield"));
    }

    @Test
    public void theScriptIsPickedInTheScriptManagerOfTheBillsApp() {
        JSONObject result = Runs.run("extitf-script");
        JSONObject shown = view(result).getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_script_manager", shown.getString("formId"));
        assertEquals("脚本编辑器", shown.getString("caption"));
        // The script manager opens with the app id of the bill's app, read from the run's data.
        assertEquals("83bfebc8000017ac", shown.getJSONObject("customParams").getString("bizappid"));
        // scriptfield holds JSON text whose number names the picked script.
        assertEquals("kd.demo.AuditScript", JSONObject.parseObject(result.getJSONObject("model").getString("scriptfield")).getString("number"));

        JSONObject runFile = Runs.load("extitf-script");
        // Without data, the app id lookup comes back empty, so an error message is shown and the
        // manager does not open.
        runFile.remove("data");
        result = Runs.run(runFile);
        assertEquals("Error\n当前流程绑定单据appId查询为空", Runs.notes(view(result), "errMessage"));
        assertNull(view(result).get("formsShown"));
    }

    @Test
    public void confirmChecksTheValueThenReturnsItOrHandsItToTheDesigner() {
        JSONObject result = Runs.run("extitf-confirm");
        // The tip holds two prompts, one for the type and one for the plug-in class.
        assertEquals("请选择外部接口类型。请按要求填写“插件类”。", Runs.notes(view(result), "tip"));
        // returnData is JSON text carrying value, the microservice flag and params, each with its
        // glangname.
        JSONObject value = JSONObject.parseObject(view(result).getString("returnData"));
        assertEquals("kd.demo.ValidatePlugin", value.getString("value"));
        assertTrue(value.getBooleanValue("microservice"));
        assertEquals("amountLimit", value.getJSONArray("params").getJSONObject(0).getString("glangname"));
        assertTrue(view(result).getBooleanValue("closed"));

        result = Runs.run("extitf-embed");
        // Embedded, the results hold two strings: the value as JSON text and an empty string. The
        // tip goes to the parent, and the page stays open.
        assertEquals("[\"{\\\"type\\\":\\\"operation\\\",\\\"value\\\":\\\"submit\\\"}\",\"\"]", result.getString("results"));
        assertEquals("请选择“操作”。", Runs.notes(result.getJSONObject("parent"), "tip"));
        assertNull(view(result).get("closed"));
    }

    @Test
    public void resetClearsTheValueFieldsOnly() {
        JSONObject model = Runs.run("extitf-reset").getJSONObject("model");
        assertNull(model.get("pluginfield"));
        assertNull(model.get("scriptfield"));
        assertNull(model.get("operationfield"));
        // Reset keeps the type and sets the params field to an empty JSON array rather than null.
        assertEquals("class", model.getString("typefield"));
        assertEquals("[]", model.getString("pluginparamsfield"));
    }
}
