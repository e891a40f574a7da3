// Stand-in for the workflow engine: the settings of one conversion of a process model to the designer's graph XML.
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.BpmnModel;

public class GraphCodecContext {
    private final BpmnModel bpmnModel;
    private boolean billRelation;

    public GraphCodecContext(BpmnModel bpmnModel) {
        this.bpmnModel = bpmnModel;
    }

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    /** Whether the graph is a bill-relation graph (drawn as bill cards). */
    public boolean isBillRelation() {
        return billRelation;
    }

    public void setBillRelation(boolean billRelation) {
        this.billRelation = billRelation;
    }
}
