// Stand-in for the workflow engine: facts about an instance for the flowchart, read from wf_execution, and
// the opening of the flowchart form (wf_viewflowchart) and of the workflow's operation pages.
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.host.Store;

public class ViewFlowchartUtil {
    public static boolean isAutoTestVersion(Long procInstId) {
        DynamicObject row = Store.find("wf_execution", procInstId);
        return row != null && row.getBoolean("autotest");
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
}
