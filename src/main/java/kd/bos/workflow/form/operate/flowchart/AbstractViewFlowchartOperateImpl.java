/*
 * Resolves a business key from the view and passes it, as text, to the subclass's four-argument
 * showFlowchart. A list must have exactly one selected row, otherwise a select-one-row tip is
 * shown; a bill view supplies its model's primary key; any other view is only logged.
 * showDefaultFlowChart lets subclasses fall back to DefaultViewFlowchartOperateImpl with the same
 * entity number and params.
 */
package kd.bos.workflow.form.operate.flowchart;

import java.util.Map;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.form.operate.util.OperateForWorkflowUtil;

/**
 * <pre>
 * 查看流程图。
 * 
 * </pre>
 * 
 */

public abstract class AbstractViewFlowchartOperateImpl implements IViewFlowchartOperate {
	
	private Log log = LogFactory.getLog(getClass());

	@Override
	public void showFlowchart(IFormView view, String entityNumber, Map<String, Object> params) {

		String businessKey = null ;
		if (view instanceof IListView) {
			// 列表上点击打开流程图。
			IListView listView = (IListView) view;
			ListSelectedRowCollection rows = listView.getSelectedRows();
			int size = OperateForWorkflowUtil.getSelectedRowSize(rows);
			if (size != 1) {
				StandardTips.view(view).selectMultiRow(size);
				return;
			}
			businessKey = String.valueOf(rows.get(0).getPrimaryKeyValue());
			
		} else if (view instanceof IBillView) {
			// 打开单据界面点击的流程图按钮
			IBillModel billModel = (IBillModel) view.getModel();
			businessKey = String.valueOf(billModel.getPKValue());
			
		}
		if (businessKey != null){
			showFlowchart(view,entityNumber, businessKey, params) ;
		}
		else
			log.info("Not Supported View.");
	}
	
	protected void showDefaultFlowChart(IFormView view, String entityNumber, Map<String, Object> params) {
		new DefaultViewFlowchartOperateImpl().showFlowchart(view, entityNumber, params);
	}

	/**
	 * Receives the key already converted with String.valueOf; the subclass decides how the chart
	 * is shown.
	 */
	protected abstract void showFlowchart(IFormView view, String entityNumber, String businessKey, Map<String, Object> params);
}
