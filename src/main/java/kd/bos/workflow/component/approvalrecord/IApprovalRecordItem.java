package kd.bos.workflow.component.approvalrecord;

/**
 * One approver's entry in an approval record.
 */
public interface IApprovalRecordItem {

    /**
     * The open id of the approver, used to fetch the approver's flag; may be empty.
     */
    String getOpenId();
}
