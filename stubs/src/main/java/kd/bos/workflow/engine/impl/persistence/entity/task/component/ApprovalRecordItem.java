// Stand-in for the workflow engine: one approver's entry in an approval record.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private String openId;
    private List<String> trusteeOpenIds;
    private String assignee;
    private String message;
    /** The opinion of the one who invited the coordinator (a coordination record). */
    private String coordInviteOpinion;
    private String signature;

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCoordInviteOpinion() {
        return coordInviteOpinion;
    }

    public void setCoordInviteOpinion(String coordInviteOpinion) {
        this.coordInviteOpinion = coordInviteOpinion;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** The open ids of the trustees who acted for the approver. */
    public List<String> getTrusteeOpenIds() {
        return trusteeOpenIds;
    }

    public void setTrusteeOpenIds(List<String> trusteeOpenIds) {
        this.trusteeOpenIds = trusteeOpenIds;
    }
}
