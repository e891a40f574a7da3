package kd.bos.workflow.form.operate.flowchart;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * <pre>
 * 	工作流操作对象，查看流程图。
 * 
 * </pre>
 * */
public interface IViewFlowchartOperate {
	
	/**
	 * 查看流程图。
	 * 
	 * @param view 表单对象
	 * @param entityNumber 主实体实体标识
	 * @param params 参数
	 * 				<br>entityName（String）：如果主实体与业务实体不一样，需要额外传该字段，代表业务实体标识
	 * 				<br>billIdField（String）：用于获取业务实体单据id的字段
	 * 
	*/
	void showFlowchart(IFormView view, String entityNumber, Map<String, Object> params) ;

}
