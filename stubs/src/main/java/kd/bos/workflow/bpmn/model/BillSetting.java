// Stand-in for the workflow engine: the bill settings of an audit node (signature checks).
package kd.bos.workflow.bpmn.model;

public class BillSetting {
    private boolean dataSignedVerify;
    private boolean dataSignedAdd;
    /** True when the approver may change fields of the bill; operationWhenSave saves them (e.g. "save"). */
    private boolean fieldModified;
    private String operationWhenSave;
    /** The operation that checks the bill before a decision, by audit type (approve, reject, ...). */
    private java.util.Map<String, String> validateOperations;
    /** The bill fields' settings on the PC and on the mobile approval page. */
    private java.util.List<kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity> pageAttrConfig;
    private java.util.List<kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity> mobilePageAttrConfig;

    public boolean isFieldModified() {
        return fieldModified;
    }

    public void setFieldModified(boolean fieldModified) {
        this.fieldModified = fieldModified;
    }

    public String getOperationWhenSave() {
        return operationWhenSave;
    }

    public void setOperationWhenSave(String operationWhenSave) {
        this.operationWhenSave = operationWhenSave;
    }

    public java.util.Map<String, String> getValidateOperations() {
        return validateOperations;
    }

    public void setValidateOperations(java.util.Map<String, String> validateOperations) {
        this.validateOperations = validateOperations;
    }

    public java.util.List<kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity> getPageAttrConfig() {
        return pageAttrConfig;
    }

    public void setPageAttrConfig(java.util.List<kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity> pageAttrConfig) {
        this.pageAttrConfig = pageAttrConfig;
    }

    public java.util.List<kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity> getMobilePageAttrConfig() {
        return mobilePageAttrConfig;
    }

    public void setMobilePageAttrConfig(java.util.List<kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity> mobilePageAttrConfig) {
        this.mobilePageAttrConfig = mobilePageAttrConfig;
    }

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
