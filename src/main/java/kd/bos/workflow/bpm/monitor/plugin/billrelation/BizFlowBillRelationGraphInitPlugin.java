/*
 * Builds the business flow bill relation graph for the process instance whose id comes in params
 * as procInstId. It also writes that id into the form model and records a devops usage indicator.
 */
package kd.bos.workflow.bpm.monitor.plugin.billrelation;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;

public class BizFlowBillRelationGraphInitPlugin extends AbstractBillRelationGraphInitPlugin {

	@Override
	public BillRelationGraphData getInitGraphData(IFormView view, Map<String, Object> params) {
		IPageCache pageCache = view.getPageCache();
		String id = (String) params.get("procInstId");
		// The first id seen is kept in the page cache, and later calls don't replace it, although
		// the model value and the graph still use the id passed on that call.
		if (pageCache.get("id") == null) {
			pageCache.put("id", id);
		}
		// procInstId must be a numeric string, since Long.valueOf throws otherwise.
		Long procInstId = Long.valueOf(id);
		view.getModel().setValue("procinstid", procInstId);
		boolean horizontal = isHorizontal(view);
		String appId = view.getFormShowParameter().getAppId();
		String businessKey = (String) params.get("billId");
		String permStrategy = (String) params.get("permStrategy");
		BillRelationGraphData graphData = BizFlowGraphUtil.createBillRelationModel(procInstId, null, businessKey, appId, horizontal, permStrategy);
		WorkflowDevopsService.create().exceutionDataCollection(new IndicatorInfo(
				"billRelationGraph", "bizflow"));
		return graphData;
	}

}
