package kd.bos.workflow.form.operate.flowchart;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * A customer's flowchart extension, as the configuration names one: it tells which bill it got, and opens the
 * chart of the process instance with that key.
 */
public class ExtensionViewFlowchartOperate extends AbstractViewFlowchartOperateImpl {

    @Override
    protected void showFlowchart(IFormView view, String entityNumber, String businessKey, Map<String, Object> params) {
        view.showMessage("extension " + entityNumber + " " + businessKey);
        new AbstractViewFlowchart().viewFlowchartWithProcInstId(view, null, Long.valueOf(businessKey));
    }
}
