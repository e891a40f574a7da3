// Stand-in for the workflow engine: a user task node and its settings.
package kd.bos.workflow.bpmn.model;

/**
 * Keeps a user task's settings as plain fields behind getters and setters that check, copy and
 * default nothing, so the object-typed fields stay null and the flags false until a setter is
 * called.
 */
public class UserTask extends Task {
    private boolean allowTransfer;
    private CirculateModel circulateModel;
    /** The number of the bill summary that the flowchart's float layer shows for the node. */
    private String floatLayerBillSummary;
    /** The node's number (its code as designed). */
    private String number;
    private java.util.List<DecisionOption> decisionOptions;
    private ParticipatantModel participant;
    private boolean allowCoordinate;
    private String bizIdentifyKey;
    private AutoCoordinateModel autoCoordinateModel;
    private BillSetting billSetting;
    /** The bill operations that complete the node's task (comma-joined operation keys). */
    private String operationStr;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public java.util.List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(java.util.List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }

    public ParticipatantModel getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipatantModel participant) {
        this.participant = participant;
    }

    public boolean isAllowCoordinate() {
        return allowCoordinate;
    }

    public void setAllowCoordinate(boolean allowCoordinate) {
        this.allowCoordinate = allowCoordinate;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public AutoCoordinateModel getAutoCoordinateModel() {
        return autoCoordinateModel;
    }

    public void setAutoCoordinateModel(AutoCoordinateModel autoCoordinateModel) {
        this.autoCoordinateModel = autoCoordinateModel;
    }

    public BillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }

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

    public String getOperationStr() {
        return operationStr;
    }

    public void setOperationStr(String operationStr) {
        this.operationStr = operationStr;
    }
}
