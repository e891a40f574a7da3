package kd.bos.workflow.component.approvalrecord;

/**
 * One approver's entry in an approval record.
 */
public interface IApprovalRecordItem {

    /**
     * The open id of the approver, used to fetch the approver's flag; may be empty.
     */
    String getOpenId();

    /**
     * The approver's opinion; may be empty.
     */
    String getMessage();

    /**
     * Replaces the opinion, for example with its HTML form before it is shown.
     */
    void setMessage(String message);
}
