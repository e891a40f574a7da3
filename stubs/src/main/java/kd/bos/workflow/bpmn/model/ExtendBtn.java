// Stand-in for the workflow engine: an extension button of a node: it runs an operation of the bill (displayType "pc" = PC only).
package kd.bos.workflow.bpmn.model;

public class ExtendBtn {
    private String btnName;
    private String operationNumber;
    private String btnImgUrl;
    private String displayType;

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getBtnImgUrl() {
        return btnImgUrl;
    }

    public void setBtnImgUrl(String btnImgUrl) {
        this.btnImgUrl = btnImgUrl;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }
}
