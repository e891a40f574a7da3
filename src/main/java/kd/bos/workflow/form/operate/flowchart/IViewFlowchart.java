package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;

/**
 * Opens the flowchart of the bill that a list or bill view shows, or of a given process instance.
 */
public interface IViewFlowchart {

    /**
     * Shows the flowchart of the view's bill in the default style.
     */
    void showFlowchart(IFormView view);

    /**
     * Shows the flowchart of the view's bill in the given style.
     */
    void showFlowchart(IFormView view, OpenStyle style);

    /**
     * Shows the flowchart of the view's bill; a given process definition is shown instead of a
     * predicted one.
     */
    void showFlowchart(IFormView view, OpenStyle style, Long procDefId);

    /**
     * Shows the flowchart of the process instance.
     */
    void viewFlowchartWithProcInstId(IFormView view, OpenStyle style, Long procInstId);
}
