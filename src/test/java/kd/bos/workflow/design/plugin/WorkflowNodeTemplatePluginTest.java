/*
 * Tests saving a designer node as a node template: when the save button shows, how saving asks
 * before overwriting and opens the basic-info form, and how the copy step stores the template or
 * reports why not. Cases edit one fixture's params, parentForm, data, perms or events.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * Saving a designer node as a node template (node-property page wf_nodeproperty).
 */
public class WorkflowNodeTemplatePluginTest {

    /**
     * Replaces a fixture's events with a single click on savevector, so no confirm answer follows
     * it.
     */
    private static final String CLICK = "[{\"type\": \"click\", \"key\": \"savevector\"}]";

    @Test
    public void saveButtonShowsInTheDesignerForOtherThanStartAndEndNodes() {
        assertEquals(Boolean.TRUE, Runs.run("tpl-node-show").getJSONObject("view").getJSONObject("visible").get("savevector"));

        JSONObject start = Runs.load("tpl-node-show");
        start.getJSONObject("params").put("stencilType", "StartSignalEvent");
        // A StartSignalEvent node, or a parent form of wf_processdesigner, leaves visible unset.
        assertNull(Runs.run(start).getJSONObject("view").get("visible"));
        JSONObject elsewhere = Runs.load("tpl-node-show");
        elsewhere.put("parentForm", "wf_processdesigner");
        assertNull(Runs.run(elsewhere).getJSONObject("view").get("visible"));
    }

    @Test
    public void saveAsTemplateAsksBeforeOverwritingADeveloperTemplate() {
        JSONObject view = Runs.run("tpl-node-save").getJSONObject("view");
        // An existing template raises the overwrite confirm, and the basic-info form opens in EDIT
        // with that template's number.
        assertEquals("是否覆盖原有模板？", view.getJSONArray("confirms").getJSONObject(0).getString("text"));
        JSONObject shown = view.getJSONArray("formsShown").getJSONObject(0);
        assertEquals("wf_nodecopybasicinfo", shown.getString("formId"));
        assertEquals("EDIT", shown.getString("status"));
        assertEquals("tpl_expense_audit", shown.getJSONObject("customParams").getString("nodeTempalteNumber"));

        JSONObject no = Runs.load("tpl-node-save");
        // The second event carries the confirm answer; No opens the form as ADDNEW without a
        // template number.
        no.getJSONArray("events").getJSONObject(1).put("result", "No");
        shown = Runs.run(no).getJSONObject("view").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("ADDNEW", shown.getString("status"));
        assertNull(shown.getJSONObject("customParams").get("nodeTempalteNumber"));

        JSONObject fresh = Runs.withEvents(Runs.load("tpl-node-save"), CLICK);
        // Without data there is no template to overwrite, so no confirm is asked.
        fresh.remove("data");
        view = Runs.run(fresh).getJSONObject("view");
        assertNull(view.get("confirms"));
        assertEquals("ADDNEW", view.getJSONArray("formsShown").getJSONObject(0).getString("status"));

        JSONObject denied = Runs.withEvents(Runs.load("tpl-node-save"), CLICK);
        // An empty perms array refuses the save before any confirm.
        denied.put("perms", new JSONArray());
        view = Runs.run(denied).getJSONObject("view");
        assertEquals("您没有“保存”的权限。", Runs.notes(view, "error"));
        assertNull(view.get("confirms"));
    }

    @Test
    public void copyStoresTheTemplateOrShowsWhyNot() {
        JSONObject result = Runs.run("tpl-node-copy");
        assertEquals("节点模板复制成功，请前往“节点模板>节点工具箱配置”使用。", Runs.notes(result.getJSONObject("view"), "success"));
        JSONArray log = result.getJSONArray("log");
        // The log holds, in order, the copy call with number, node type and bill, a call with
        // number and process type, and an entry whose fifth argument names the node.
        assertEquals("[\"copy\",\"tpl_expense_audit\",\"AuditTask\",\"er_dailyreimbursebill\"]", log.getJSONObject(0).getJSONArray("args").toJSONString());
        assertEquals("[\"tpl_expense_audit\",\"AuditFlow\"]", log.getJSONObject(1).getJSONArray("args").toJSONString());
        assertEquals("[费用审批]节点复制成功", log.getJSONObject(2).getJSONArray("args").getString(4));
        JSONObject stored = result.getJSONObject("changed").getJSONArray("wf_nodetemplate").getJSONObject(1);
        assertEquals("AuditFlow", stored.getString("processtype"));
        // The stored template is the second wf_nodetemplate row and keeps the node's
        // controlIntensity settings.
        assertEquals(Boolean.TRUE, stored.getJSONObject("properties").getJSONObject("controlIntensity").get("mandatory"));

        JSONObject autoTask = Runs.load("tpl-node-copy");
        autoTask.getJSONObject("params").put("stencilType", "AutoTask");
        // For an AutoTask the fourth argument becomes the id of the bos_entityobject row whose
        // dentityid equals the service's entityId, here 1AB2.
        autoTask.getJSONObject("params").getJSONObject("cellProperties").put("service", JSONObject.parseObject("{\"entityId\": \"er_bill_x\"}"));
        autoTask.getJSONObject("data").put("bos_entityobject", JSONArray.parseArray("[{\"id\": \"1AB2\", \"dentityid\": \"er_bill_x\"}]"));
        assertEquals("1AB2", Runs.run(autoTask).getJSONArray("log").getJSONObject(0).getJSONArray("args").getString(3));

        JSONObject preset = Runs.load("tpl-node-copy");
        // Returning AuditTask as the number targets a preset template, so the copy is refused and
        // nothing is logged.
        preset.getJSONArray("events").getJSONObject(0).getJSONObject("returnData").put("nodenumber", "AuditTask");
        result = Runs.run(preset);
        assertEquals("节点模板复制失败，原因：预置节点模板“AuditTask”不能覆盖。", Runs.notes(result.getJSONObject("view"), "error"));
        assertEquals(0, result.getJSONArray("log").size());
    }
}
