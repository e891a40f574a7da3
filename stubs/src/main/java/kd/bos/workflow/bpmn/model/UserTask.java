// Stand-in for the workflow engine: a user task node and its settings.
package kd.bos.workflow.bpmn.model;

public class UserTask extends FlowNode {
    private boolean allowTransfer;
    private CirculateModel circulateModel;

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
