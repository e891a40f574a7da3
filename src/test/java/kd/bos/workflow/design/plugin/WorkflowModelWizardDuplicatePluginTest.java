/*
 * Tests the wizard that copies an existing model: what the source model prefills and what OK
 * stores and opens. The copy cases reuse one fixture and switch processType in the params, which
 * changes the key suffix and the designer form.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The wizard that copies a model.
 */
public class WorkflowModelWizardDuplicatePluginTest {

    @Test
    public void theSourceModelPrefillsOrgBillAndANewKey() {
        JSONObject result = Runs.run("model-wizard-duplicate");
        JSONObject model = result.getJSONObject("model");
        // The org, bill name, name, business id and subprocess flag come from the source, and the
        // key takes the next number, 2. The category field is disabled.
        assertEquals(100001L, model.getJSONObject("orgunitid").getLongValue("id"));
        assertEquals("费用报销单", model.getString("entrabillname"));
        assertEquals("费用报销单审批流程", model.getJSONObject("name").getString("zh_CN"));
        assertEquals("Proc_er_dailybill_audit_2", model.getString("key"));
        assertEquals("ER_BX", model.getString("businessid"));
        assertTrue(model.getBooleanValue("issubprocess"));
        assertEquals(Boolean.FALSE, result.getJSONObject("view").getJSONObject("enable").getBoolean("category"));
    }

    @Test
    public void okCopiesTheModelAndOpensTheDesignerOfItsKind() {
        JSONObject result = Runs.run("model-wizard-copy");
        // An empty name is refused first; the copy then lands as the second wf_model row and keeps
        // primarysubprocess as sub.
        assertEquals("“流程名称”不能为空。", Runs.notes(result.getJSONObject("view"), "tip"));
        JSONObject copy = result.getJSONObject("changed").getJSONArray("wf_model").getJSONObject(1);
        assertEquals("Proc_er_dailybill_audit_2", copy.getString("key"));
        assertEquals("sub", copy.getString("primarysubprocess"));
        JSONObject designer = result.getJSONObject("parent").getJSONArray("formsShown").getJSONObject(0);
        assertEquals("ide_workflowdesigner", designer.getString("formId"));
        assertEquals(copy.getString("id"), designer.getJSONObject("customParams").getString("modelId"));
        assertTrue(result.getJSONObject("view").getBooleanValue("closed"));

        JSONObject bizFlow = Runs.load("model-wizard-copy");
        // With BizFlow the key uses bizflow in place of audit, and the business-flow designer
        // opens instead.
        bizFlow.getJSONObject("params").put("processType", "BizFlow");
        result = Runs.run(bizFlow);
        assertEquals("Proc_er_dailybill_bizflow_2", result.getJSONObject("model").getString("key"));
        assertEquals("ide_bizflowdesigner", result.getJSONObject("parent").getJSONArray("formsShown").getJSONObject(0).getString("formId"));

        JSONObject failed = Runs.run("model-wizard-copy-fail");
        // A failed copy shows an error and leaves the wizard open.
        assertEquals("复制流程失败。", Runs.notes(failed.getJSONObject("view"), "error"));
        assertNull(failed.getJSONObject("view").get("closed"));
    }
}
