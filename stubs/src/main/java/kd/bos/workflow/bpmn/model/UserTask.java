// Stand-in for the workflow engine: a user task node and its settings.
package kd.bos.workflow.bpmn.model;

public class UserTask extends FlowNode {
    private boolean allowTransfer;
    private CirculateModel circulateModel;
    /** The number of the bill summary that the flowchart's float layer shows for the node. */
    private String floatLayerBillSummary;

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    public void setFloatLayerBillSummary(String floatLayerBillSummary) {
        this.floatLayerBillSummary = floatLayerBillSummary;
    }

    public boolean isAllowTransfer() {
        return allowTransfer;
    }

    public void setAllowTransfer(boolean allowTransfer) {
        this.allowTransfer = allowTransfer;
    }

    public CirculateModel getCirculateModel() {
        return circulateModel;
    }

    public void setCirculateModel(CirculateModel circulateModel) {
        this.circulateModel = circulateModel;
    }
}
