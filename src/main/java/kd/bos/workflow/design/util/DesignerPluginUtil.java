package kd.bos.workflow.design.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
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
}
