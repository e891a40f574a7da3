// Stand-in for the workflow engine: opens the bill relation graph (form bpm_billrelation_graph): the graph
// of a business-flow process instance, or the BOTP relations of a bill (or of some of its entry rows).
package kd.bos.workflow.bizflow.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;

public class BizFlowUtil {
    /** The BOTP relations of the selected entry rows of a bill. */
    public static void showBillRelation(IFormView view, String entityId, SelectedRowData rowData) {
        FormShowParameter parameter = graph("botp");
        parameter.setCustomParam("entityNumber", entityId);
        parameter.setCustomParam("businessKey", String.valueOf(rowData.getPrimaryKeyValue()));
        parameter.setCustomParam("entryEntity", rowData.getEntryEntityKey());
        parameter.setCustomParam("entryIds", rowData.getEntryPrimaryKeyValues());
        view.showForm(parameter);
    }

    /** The BOTP relations of a bill. */
    public static void showBillRelation(IFormView view, String entityId, String businessKey, String permStrategy) {
        FormShowParameter parameter = graph("botp");
        parameter.setCustomParam("entityNumber", entityId);
        parameter.setCustomParam("businessKey", businessKey);
        parameter.setCustomParam("permStrategy", permStrategy);
        view.showForm(parameter);
    }

    /** The graph of the business-flow process instance that the bill takes part in. */
    public static void showBillRelation(Long procInstId, IFormView view, String businessKey, String permStrategy) {
        FormShowParameter parameter = graph("process");
        parameter.setCustomParam("procInstId", procInstId);
        parameter.setCustomParam("businessKey", businessKey);
        parameter.setCustomParam("permStrategy", permStrategy);
        view.showForm(parameter);
    }

    private static FormShowParameter graph(String mode) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bpm_billrelation_graph");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("graphMode", mode);
        return parameter;
    }

    /** The business keys (text) as Longs. */
    public static java.util.List<Long> getLongBusinessKeys(java.util.List<String> businessKeys) {
        java.util.List<Long> keys = new java.util.ArrayList<>();
        for (String key : businessKeys) {
            keys.add(Long.valueOf(key));
        }
        return keys;
    }
}
