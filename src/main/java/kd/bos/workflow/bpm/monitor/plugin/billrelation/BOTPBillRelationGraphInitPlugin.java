/*
 * Builds a bill relation graph from BOTP links, starting from either one bill or a selected row.
 * The initial call loads the graph without other relations. The integrated and refreshed calls
 * both load other relations, because refresh delegates to the integrated call. Only the initial
 * call records a devops usage indicator.
 */
package kd.bos.workflow.bpm.monitor.plugin.billrelation;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillRelationParameter;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;

public class BOTPBillRelationGraphInitPlugin extends AbstractBillRelationGraphInitPlugin {
	
	@Override
	public BillRelationGraphData getInitGraphData(IFormView view, Map<String, Object> params) {
		BillRelationGraphData graphData = this.createBillRelationGraphData(view, params, false);
		// Integrated and refreshed loads skip this step, so each opening of the graph is counted
		// once.
		WorkflowDevopsService.create().exceutionDataCollection(new IndicatorInfo(
				"billRelationGraph", "botp"));
		return graphData;
	}
	
	@Override
	public BillRelationGraphData getIntegratedGraphData(IFormView view, Map<String, Object> params) {

		return this.createBillRelationGraphData(view, params, true);
	}

	@Override
	public BillRelationGraphData getRefreshedGraphData(IFormView view, Map<String, Object> params) {
		return this.getIntegratedGraphData(view, params);
	}
	
	private BillRelationGraphData createBillRelationGraphData(IFormView view, Map<String, Object> params, boolean loadOtherRelations) {
		String appId = view.getFormShowParameter().getAppId();
		String businessKey = (String) params.get("billId");
		String entityNumber = (String) params.get("entityNumber");
		boolean horizontal = isHorizontal(view);
		String permStrategy = (String) params.get("permStrategy");
		String rowDataStr = (String) view.getPageCache().get("selectedRowData");
		// Entity number, app id, layout and permission strategy are set the same way on every
		// path; only the starting point differs below.
		BillRelationParameter parameter = new BillRelationParameter(entityNumber, appId, horizontal, loadOtherRelations, permStrategy);
		// A cached selectedRowData JSON string takes precedence: when WfUtils reports it
		// non-empty, the parsed row is set and billId is ignored. Otherwise the graph starts from
		// billId.
		if (WfUtils.isNotEmpty(rowDataStr)) {
			SelectedRowData rowData = JSON.parseObject(rowDataStr, SelectedRowData.class);
			parameter.setRowData(rowData);
		} else {
			parameter.setBusinessKey(businessKey);
		}
		return BizFlowGraphUtil.createBillBOTPRelationModel(parameter);
	}
}
