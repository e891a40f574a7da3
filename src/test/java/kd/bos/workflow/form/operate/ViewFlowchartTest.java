/*
 * Tests the flowchart operation: a configured extension class, the chart of a bill in a process,
 * the predicted chart of a bill outside one, and the tips for wrong selections or missing
 * processes. run replaces the events with one viewflowchart operation and can set the config and
 * list selection; chart takes the first form the view showed.
 */
package kd.bos.workflow.form.operate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runs;

/**
 * The flowchart operation.
 */
public class ViewFlowchartTest {
    private static final String OPERATION = "[{\"type\":\"doOperation\",\"operation\":\"viewflowchart\"}]";

    private static JSONObject run(String name, String config, String selected) {
        JSONObject run = Runs.withEvents(Runs.load(name), OPERATION);
        if (config != null) {
            // The config object is replaced whole, not merged, so only the given keys are set.
            run.put("config", JSON.parseObject(config));
        }
        if (selected != null) {
            run.put("list", JSON.parseObject("{\"selected\":" + selected + "}"));
        }
        return Runs.run(run).getJSONObject("view");
    }

    private static JSONObject chart(JSONObject view) {
        return view.getJSONArray("formsShown").getJSONObject(0);
    }

    @Test
    public void theConfiguredExtensionRunsElseTheDefault() {
        String extension = "kd.bos.workflow.form.operate.flowchart.ExtensionViewFlowchartOperate";
        JSONObject view = run("opbill-list", "{\"workflow.extension.flowchart\":\"" + extension + "\"}", null);
        // The extension reports its bill, then uses business key 5001 as an instance id; no
        // instance has it, so a tip follows and no form opens.
        assertEquals("extension wf_opbill 5001", Runs.notes(view, "message"));
        assertEquals("根据流程实例id[5001]未找到流程，无法查看流程图。 null", Runs.notes(view, "tip") + " " + view.get("formsShown"));
        view = run("opbill-list", "{\"workflow.extension.flowchart\":\"" + extension + "\"}", "[801]");
        assertEquals("801", chart(view).getJSONObject("customParams").getString("procInstId"));
        // An extension class that cannot be loaded falls back to the default chart form.
        view = run("opbill-list", "{\"workflow.extension.flowchart\":\"kd.bos.NoSuchExtension\"}", null);
        assertEquals("wf_viewflowchart", chart(view).getString("formId"));
        view = run("opbill-list", "{\"workflow.service.available\":false}", null);
        // With the workflow service marked unavailable an error replaces the chart.
        assertEquals("工作流引擎未配置，请联系管理员。", Runs.notes(view, "error"));
    }

    @Test
    public void aBillInAProcessShowsItsInstance() {
        assertEquals("801", chart(run("opbill-list", null, null)).getJSONObject("clientParams").getString("procInstId"));
        // Any selection other than one row gives a tip with the row count.
        assertEquals("请选择一行数据，您当前选择了[2]行。", Runs.notes(run("opbill-list", null, "[5001,5002]"), "tip"));
        assertEquals("请选择一行数据，您当前选择了[0]行。", Runs.notes(run("opbill-list", null, "[]"), "tip"));
    }

    @Test
    public void aBillNotInAProcessShowsThePredictedOne() {
        JSONObject chart = chart(run("opbill-bill", null, null));
        // A bill outside a process gets the matching definition id, its entity and its bill
        // number.
        assertEquals("302", chart.getJSONObject("clientParams").getString("procDefId"));
        assertEquals("wf_opbill|5002", chart.getJSONObject("customParams").getString("entityname") + "|" + chart.getJSONObject("customParams").get("billno"));

        JSONObject bizFlow = Runs.withEvents(Runs.load("opbill-bill"), OPERATION);
        // A definition of type BizFlow is refused, since prediction is not offered for business
        // flows.
        bizFlow.getJSONObject("data").getJSONArray("wf_processdefinition").getJSONObject(0).put("type", "BizFlow");
        assertEquals("业务流不支持流程预测。", Runs.notes(Runs.run(bizFlow).getJSONObject("view"), "tip"));
        JSONObject noProcess = Runs.withEvents(Runs.load("opbill-bill"), OPERATION);
        noProcess.getJSONObject("data").remove("wf_processdefinition");
        assertEquals("该单据没有匹配的流程，请检查启动条件。", Runs.notes(Runs.run(noProcess).getJSONObject("view"), "tip"));
        // With no definition the tip asks to check the start conditions; adding a wf_job row for
        // business key 5002 turns it into a pointer to the monitoring centre with that id.
        noProcess.getJSONObject("data").put("wf_job", JSON.parseArray(
                "[{\"businessKey\":\"5002\",\"jobHandlerType\":\"address-process-event\",\"state\":\"3\",\"createDate\":1700000000000}]"));
        assertEquals("请前往“工作流>监控中心”或“业务流服务>监控中心”，查看异常流程信息，业务ID：5002。", Runs.notes(Runs.run(noProcess).getJSONObject("view"), "tip"));
        // With canViewChartWithoutSubmit set, selecting 5009 ends in a tip saying no related task
        // was found.
        String missing = Runs.notes(run("opbill-list", "{\"workflow.config.canViewChartWithoutSubmit\":true}", "[5009]"), "tip");
        assertEquals("未找到相关任务，任务可能已经被处理，请刷新后重试。", missing);
    }
}
