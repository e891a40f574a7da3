package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * One approver's entry in an approval record.
 */
public interface IApprovalRecordItem {

    /**
     * The open id of the approver, used to fetch the approver's flag; may be empty.
     */
    String getOpenId();

    /**
     * The id of the process definition the entry was made in, as text.
     */
    String getProcDefId();

    /**
     * The name of the sub-node the entry belongs to; empty when it has none.
     */
    String getSubactivityname();

    /**
     * The name of the node the entry belongs to; empty when the group's name applies.
     */
    String getActivityName();

    /**
     * The approver's name.
     */
    String getAssignee();

    /**
     * The decision taken.
     */
    String getResult();

    /**
     * The approver's opinion.
     */
    String getMessage();

    void setMessage(String message);

    /**
     * The opinion of an added signer, shown after the approver's opinion.
     */
    String getAddSignMsg();

    /**
     * When the entry was made, as shown.
     */
    String getTime();

    /**
     * The type of the node, for example "AuditTask" or "YunzhijiaTask".
     */
    String getNodeType();

    /**
     * True when the approver acted for someone else.
     */
    boolean isDelegate();

    /**
     * True when the task was transferred, so its transfer records can be shown.
     */
    boolean isShowTransferRecord();

    /**
     * True when the entry is a coordination.
     */
    boolean isCoordinate();

    /**
     * The attachments of the opinion.
     */
    List<ApprovalAttachmentInfo> getAttachments();

    /**
     * The id of the task, as text.
     */
    String getTaskId();

    /**
     * The approver's user id.
     */
    Long getUserId();

    /**
     * Sets the approver's user id; -1 hides the approver's picture on a mobile record.
     */
    void setUserId(Long userId);

    /**
     * The approver's signature picture; empty when there is none.
     */
    String getSignature();
}
