/*
 * Tests the wizard that creates a business-flow model: the category taken from the parent tree,
 * the name, key and category filled when a bill is picked, the org picker rules, and the OK step.
 * Results are read from the model, the view's shown forms and notifications, the log of service
 * calls, the changed table rows and the parent view.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The new business-flow model wizard.
 */
public class WorkflowModelWizardBaseInfoPluginTest {

    @Test
    public void theCategoryIsTheNodeFocusedInTheParentTree() {
        JSONObject model = Runs.run("model-wizard-category").getJSONObject("model");
        // The category is the focused parent-tree node, whose id in this fixture is 2001.
        assertEquals(2001L, model.getJSONObject("category").getLongValue("id"));
    }

    @Test
    public void pickingABillFillsNameKeyAndCategory() {
        JSONObject result = Runs.run("model-wizard-bill");
        // The bill picker opens first; the key follows the pattern Proc_, app, bill, bizflow and a
        // sequence number, as in Proc_pm_purbill_bizflow_1.
        assertEquals("wf_selectentity", result.getJSONObject("view").getJSONArray("formsShown").getJSONObject(0).getString("formId"));
        JSONObject model = result.getJSONObject("model");
        assertEquals("采购申请单业务流程", model.getJSONObject("name").getString("zh_CN"));
        assertEquals("Proc_pm_purbill_bizflow_1", model.getString("key"));
        // The app of the second bill has no category yet: one is made from the app.
        JSONObject category = model.getJSONObject("category");
        assertEquals("APP_PM", category.getString("applicationid"));
        // Creating the missing category is the first logged call, saveOrUpdateEntity.
        assertEquals("saveOrUpdateEntity", result.getJSONArray("log").getJSONObject(0).getString("call"));

        JSONObject first = Runs.load("model-wizard-bill");
        // Dropping the event at index 3 leaves the er_dailybill pick as the last one, so the key
        // and category come from that bill.
        first.getJSONArray("events").remove(3);
        model = Runs.run(first).getJSONObject("model");
        // Key 2 of the bill is taken, so the next number is used; the app's category is reused.
        assertEquals("Proc_er_dailybill_bizflow_3", model.getString("key"));
        assertEquals(2001L, model.getJSONObject("category").getLongValue("id"));
    }

    @Test
    public void theOrgPickerNeedsABillAndTakesItsMainOrgFunction() {
        JSONObject view = Runs.run("model-wizard-org").getJSONObject("view");
        assertEquals("请先选择“单据”，再选择“所属组织”。", Runs.notes(view, "tip"));
        JSONArray pickers = view.getJSONArray("f7");
        // The first picker open is cancelled, with a tip, because no bill is set yet; the second
        // receives the bill's main org function id.
        assertTrue(pickers.getJSONObject(0).getBooleanValue("cancel"));
        assertEquals("01", pickers.getJSONObject(1).getJSONObject("customParams").getString("orgFuncId"));
    }

    @Test
    public void okSavesTheModelWithStartFlowEndAndOpensTheDesigner() {
        JSONObject result = Runs.run("model-wizard-create");
        JSONObject save = result.getJSONArray("log").getJSONObject(0);
        assertEquals("saveModel", save.getString("call"));
        // featuresConfig lists the process settings, then the start node, a sequence flow and an
        // end event, in that order.
        JSONArray configs = save.getJSONArray("args").getJSONObject(1).getJSONArray("featuresConfig");
        assertEquals("BizFlow", configs.getJSONObject(0).getString("processType"));
        assertEquals("开始", configs.getJSONObject(1).getString("name"));
        assertEquals("SequenceFlow", configs.getJSONObject(2).getString("type"));
        assertEquals("EndNoneEvent", configs.getJSONObject(3).getString("type"));
        JSONObject row = result.getJSONObject("changed").getJSONArray("wf_model").getJSONObject(0);
        assertEquals("Proc_er_dailybill_bizflow_1", row.getString("key"));
        JSONObject designer = result.getJSONObject("parent").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("ide_bizflowdesigner", designer.getString("formId"));
        // The designer opens in the parent view with the id of the saved wf_model row.
        assertEquals(row.getString("id"), designer.getJSONObject("customParams").getString("modelId"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));

        JSONObject notAdmin = Runs.load("model-wizard-create");
        // Removing the administrator data makes OK refuse with a tip, since the user is no process
        // admin of the org.
        notAdmin.getJSONObject("data").remove("wf_administrator");
        assertEquals("您不是所选组织的流程管理员，不能操作。", Runs.notes(Runs.run(notAdmin).getJSONObject("view"), "tip"));

        JSONObject checks = Runs.run("model-wizard-create-checks");
        JSONArray notes = checks.getJSONObject("view").getJSONArray("notifications");
        assertTrue(notes.getJSONObject(0).getString("text").startsWith("“流程编码”不能为空。“单据”不能为空。"));
        assertTrue(notes.getJSONObject(1).getString("text").contains("流程编码请使用字母、数字、下划线的组合方式"));
        assertEquals("编码“Proc_er_old”已存在。", notes.getJSONObject(2).getString("text"));
        // Failed checks log no call and leave the view open.
        assertTrue(checks.getJSONArray("log").isEmpty());
        assertNull(checks.getJSONObject("view").get("closed"));
    }
}
