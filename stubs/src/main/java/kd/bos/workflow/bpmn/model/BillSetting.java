// Stand-in for the workflow engine: the bill settings of an audit node (signature checks).
package kd.bos.workflow.bpmn.model;

public class BillSetting {
    private boolean dataSignedVerify;
    private boolean dataSignedAdd;

    public boolean isDataSignedVerify() {
        return dataSignedVerify;
    }

    public void setDataSignedVerify(boolean dataSignedVerify) {
        this.dataSignedVerify = dataSignedVerify;
    }

    public boolean isDataSignedAdd() {
        return dataSignedAdd;
    }

    public void setDataSignedAdd(boolean dataSignedAdd) {
        this.dataSignedAdd = dataSignedAdd;
    }
}
