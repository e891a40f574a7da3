// Stand-in for the workflow engine: a node that calls a sub-process.
package kd.bos.workflow.bpmn.model;

public class CallActivity extends FlowNode {
    /** The number of the bill summary that the flowchart's float layer shows for the node. */
    private String floatLayerBillSummary;

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    public void setFloatLayerBillSummary(String floatLayerBillSummary) {
        this.floatLayerBillSummary = floatLayerBillSummary;
    }
}
