// Stand-in for the workflow engine: an audit (approval) node and its bill settings.
package kd.bos.workflow.bpmn.model;

public class AuditTask extends UserTask {
    private BillSetting billSetting;
    private AuditPointModel auditPointModel;

    public AuditPointModel getAuditPointModel() {
        return auditPointModel;
    }

    public void setAuditPointModel(AuditPointModel auditPointModel) {
        this.auditPointModel = auditPointModel;
    }

    public BillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }
}
