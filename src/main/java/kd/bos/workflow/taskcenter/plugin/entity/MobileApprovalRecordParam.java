/*
 * Bundles a YzjParam and an ApprovalRecordParam with a bill's business key and entity number, so
 * they can be passed around as one object for the mobile approval-record view. The setters store
 * references, not copies, so later changes made through a nested object are seen here. Each setter
 * returns this for chaining, and each field stays null until it is set.
 */
package kd.bos.workflow.taskcenter.plugin.entity;

public class MobileApprovalRecordParam {
    private YzjParam yzjParam;
    private ApprovalRecordParam approvalRecordParam;

    private String businessKey;
    private String entityNumber;

    public YzjParam getYzjParam() {
        return yzjParam;
    }

    public MobileApprovalRecordParam setYzjParam(YzjParam yzjParam) {
        this.yzjParam = yzjParam;
        return this;
    }

    public ApprovalRecordParam getApprovalRecordParam() {
        return approvalRecordParam;
    }

    public MobileApprovalRecordParam setApprovalRecordParam(ApprovalRecordParam approvalRecordParam) {
        this.approvalRecordParam = approvalRecordParam;
        return this;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public MobileApprovalRecordParam setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public MobileApprovalRecordParam setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }
}
