/*
 * Shows a flowchart once the workflow engine can run, and otherwise shows an error. The display
 * logic comes from an IViewFlowchartOperate extension named by the "workflow.extension.flowchart"
 * configuration value, with DefaultViewFlowchartOperateImpl used when none is found. The chosen
 * implementation gets the view, entity id and parameters.
 */
package kd.bos.workflow.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extension.ExtensionFactory;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.form.operate.flowchart.DefaultViewFlowchartOperateImpl;
import kd.bos.workflow.form.operate.flowchart.IViewFlowchartOperate;

public class ViewFlowchart extends FormOperate {

	private Log log = LogFactory.getLog(this.getClass());

	@Override
	protected OperationResult invokeOperation() {
		if (!WfConfigurationUtil.canRunWorkflow()) {
			this.getView().showErrorNotification(WFErrorCode.workflowEngineNotConfiguration().getMessage());
			return null;
		}
		IViewFlowchartOperate viewFlowchartOpertate = null;
		try {
			String extension = (String) WfConfigurationUtil.getConfigCenterVal("workflow.extension.flowchart");
			if (WfUtils.isNotEmpty(extension)) {
				viewFlowchartOpertate = ExtensionFactory.getExtensionFacotry(IViewFlowchartOperate.class)
						.getExtension(extension);
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		// The default is used when no extension is configured, when the lookup throws, or when the
		// lookup returns null.
		if (viewFlowchartOpertate == null) {
			viewFlowchartOpertate = new DefaultViewFlowchartOperateImpl();
		}
		viewFlowchartOpertate.showFlowchart(this.getView(), this.getEntityId(), this.getParameter());

		return null;
	}

}
