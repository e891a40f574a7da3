package kd.bos.workflow.design.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the designer and monitor plug-ins.
 */
public class DesignerPluginUtil {

    private static final Log log = LogFactory.getLog(DesignerPluginUtil.class);

    private DesignerPluginUtil() {
    }

    /**
     * True when the workflow service can be reached. Otherwise the view tells the user, so callers
     * only need to stop what they were doing.
     */
    public static boolean checkWorkflowInService(IFormView view) {
        try {
            if (ServiceFactory.getService(WorkflowService.class) != null) {
                return true;
            }
        } catch (RuntimeException e) {
            log.warn("workflow service unavailable: " + e.getMessage());
        }
        view.showTipNotification(ResManager.loadKDString("工作流服务暂不可用，请稍后再试。", "DesignerPluginUtil_1", "bos-wf-formplugin"));
        return false;
    }

    /**
     * Opens the form of a custom link that a record or flowchart control shows (a user label, for
     * example). The client's params name the link (btn), its text (name), its click handler (click; one
     * ending in "Moving" comes from a mobile page) and the form to open (formId). The form opens as a
     * modal dialog (a mobile form on a mobile page) with the params as its custom params; a link without
     * a form opens nothing.
     */
    public static void showCustomizedForm(IFormView view, Map<String, String> params) {
        String formId = params == null ? null : params.get("formId");
        if (formId == null || formId.isEmpty()) {
            log.warn("custom link without a form: " + params);
            return;
        }
        String click = params.get("click");
        FormShowParameter parameter = click != null && click.endsWith("Moving") ? new MobileFormShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(new HashMap<String, Object>(params));
        view.showForm(parameter);
    }
}
