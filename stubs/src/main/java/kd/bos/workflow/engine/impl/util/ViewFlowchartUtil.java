// Stand-in for the workflow engine: facts about an instance for the flowchart, read from wf_execution,
// wf_hiprocinst and the model, and the opening of the flowchart form (wf_viewflowchart) and of the
// workflow's operation pages.
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.host.Store;

public class ViewFlowchartUtil {
    /** The main tab view that holds the view (its outermost parent), or null for a view without a parent. */
    public static IFormView getTabControlView(IFormView view) {
        IFormView tabView = view.getParentView();
        while (tabView != null && tabView.getParentView() != null) {
            tabView = tabView.getParentView();
        }
        return tabView;
    }

    public static boolean isAutoTestVersion(Long procInstId) {
        DynamicObject row = Store.find("wf_execution", procInstId);
        return row != null && row.getBoolean("autotest");
    }

    /** The bill summary that the business flow's side bar shows for the node. */
    public static String getBizFlowBillSummary(kd.bos.workflow.bpmn.model.BpmnModel model, kd.bos.workflow.bpmn.model.FlowElement element, String entityNumber) {
        return element == null ? null : element.getBizFlowBillSummary();
    }

    /** The bills the flowchart's float layer may show: those of the instance and of its sub-instances (wf_hiprocinst). */
    public static java.util.List<String> getFilterEntityNumbers(Long procInstId, String cellId) {
        java.util.List<String> numbers = new java.util.ArrayList<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("id", "=", procInstId).or(new kd.bos.orm.query.QFilter("superProcessInstanceId", "=", procInstId));
        for (DynamicObject instance : Store.query("wf_hiprocinst", new kd.bos.orm.query.QFilter[] {filter})) {
            numbers.add(instance.getString("entitynumber"));
        }
        return numbers;
    }

    public static String getWorkFlowType(Long procInstId) {
        DynamicObject row = Store.find("wf_execution", procInstId);
        return row == null ? null : row.getString("processType");
    }

    /** Opens the flowchart form with the parameter's params, in the style when one is given. */
    public static void showFlowchart(IFormView view, FormShowParameter parameter, OpenStyle style) {
        parameter.setFormId("wf_viewflowchart");
        showOperatePageForWorkflow(view, parameter, style);
    }

    /** Opens the page that the parameter describes, in the style when one is given (else as the parameter says). */
    public static void showOperatePageForWorkflow(IFormView view, FormShowParameter parameter, OpenStyle style) {
        if (style != null) {
            parameter.setOpenStyle(style);
        }
        view.showForm(parameter);
    }

    /** Opens the instance's flowchart on a mobile client (wf_viewflowchart, floating). */
    public static void viewFlowChartOnMobile(IFormView view, String procInstId) {
        viewFlowChartOnMobile(view, procInstId, false);
    }

    /** As viewFlowChartOnMobile, with the predicted rest of the process when asked (preComputator). */
    public static void viewFlowChartOnMobile(IFormView view, String procInstId, boolean preComputator) {
        kd.bos.form.MobileFormShowParameter parameter = new kd.bos.form.MobileFormShowParameter();
        parameter.setFormId("wf_viewflowchart");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Floating);
        parameter.setCustomParam("procInstId", procInstId);
        parameter.setCustomParam("preComputator", preComputator);
        view.showForm(parameter);
    }
}
