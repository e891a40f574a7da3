/*
 * Base class for bill relation graph plugins. By default, refresh rebuilds the initial graph and
 * the integrated graph is null. Subclasses share a logger and a horizontal-layout check.
 */
package kd.bos.workflow.bpm.monitor.plugin.billrelation;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;

public abstract class AbstractBillRelationGraphInitPlugin implements IBillRelationGraphInitPlugin {

	protected Log log = LogFactory.getLog(getClass());

	@Override
	public BillRelationGraphData getIntegratedGraphData(IFormView view, Map<String, Object> params) {
		return null;
	}

	@Override
	public BillRelationGraphData getRefreshedGraphData(IFormView view, Map<String, Object> params) {
		return getInitGraphData(view, params);
	}

	protected boolean isHorizontal(IFormView view) {
		String horizontal = (String) view.getPageCache().get("horizontal");
		// Only the exact cached string "true" counts as horizontal, so a missing entry gives
		// false.
		return "true".equals(horizontal);
	}

}
