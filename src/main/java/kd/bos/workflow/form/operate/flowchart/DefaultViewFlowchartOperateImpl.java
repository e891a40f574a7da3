/*
 * Adapts the params map to an AbstractViewFlowchart by setting entityName (entityNumber when it is
 * empty) and billIdField; no bill id is preset, so the view's selection or model supplies the key.
 */
package kd.bos.workflow.form.operate.flowchart;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.workflow.engine.WfUtils;

/**
 * <pre>
 * 查看流程图。
 * 
 * </pre>
 * 
 */

public class DefaultViewFlowchartOperateImpl implements IViewFlowchartOperate {

	@Override
	public void showFlowchart(IFormView view, String entityNumber, Map<String, Object> params) {
		String entityName = (String) params.get("entityName");
		String billIdField = (String) params.get("billIdField");
		

		AbstractViewFlowchart vfc = new AbstractViewFlowchart() ;
		vfc.setBillIdField(billIdField);
		
		if (WfUtils.isEmpty(entityName)) {
			entityName = entityNumber;
		}
		vfc.setEntityName(entityName);
		vfc.showFlowchart(view);
	}

}
