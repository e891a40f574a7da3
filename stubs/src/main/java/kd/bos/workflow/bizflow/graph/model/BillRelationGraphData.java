// Stand-in for the workflow engine: a built bill-relation graph: its root cell (a graph drawn from JSON) or its
// process model (drawn from the model's XML), the bills of each stacked node, and a tip for the user.
package kd.bos.workflow.bizflow.graph.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;

public class BillRelationGraphData {
    private String tip;
    private final Map<String, List<String>> businessKeysMap = new LinkedHashMap<>();
    private BillRelationGraphCell graphRoot;
    private BpmnModel bpmnModel;

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /** The business keys of each stacked node, by node id. */
    public Map<String, List<String>> getBusinessKeysMap() {
        return businessKeysMap;
    }

    public BillRelationGraphCell getGraphRoot() {
        return graphRoot;
    }

    public void setGraphRoot(BillRelationGraphCell graphRoot) {
        this.graphRoot = graphRoot;
    }

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    public void setBpmnModel(BpmnModel bpmnModel) {
        this.bpmnModel = bpmnModel;
    }
}
