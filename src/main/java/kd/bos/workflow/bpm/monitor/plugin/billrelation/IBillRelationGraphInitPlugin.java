package kd.bos.workflow.bpm.monitor.plugin.billrelation;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;

/**
 * 单据关系图初始化插件，支持定制化的扩展开发
 *
 */
public interface IBillRelationGraphInitPlugin {

	/**
	 * 获取单据关系图初始化数据
	 * <br>
	 * @param view 	单据关系图所在视图。
	 * @param params 调用传递的参数，Key-Value键值对。
	 * @return  单据关系图的数据。
	 */
	BillRelationGraphData getInitGraphData(IFormView view, Map<String, Object> params);

	/**
	 * 获取单据关系图整合扩展数据
	 * <br>
	 * @param view 		单据关系图所在视图。
	 * @param params 	调用传递的参数，Key-Value键值对。
	 * @return 	单据关系图的数据。
	 */
	BillRelationGraphData getIntegratedGraphData(IFormView view, Map<String, Object> params);

	/**
	 * 获取刷新单据关系图数据
	 * <br>
	 * @param view 		单据关系图所在视图。
	 * @param params 	调用传递的参数，Key-Value键值对。
	 * @return 	单据关系图的数据。
	 */
	BillRelationGraphData getRefreshedGraphData(IFormView view, Map<String, Object> params);

}
