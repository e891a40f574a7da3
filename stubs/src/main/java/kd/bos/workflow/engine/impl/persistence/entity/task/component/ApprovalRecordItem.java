// Stand-in for the workflow engine: one approver's entry in an approval record.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private String openId;
    private List<String> trusteeOpenIds;
    private String taskId;
    private String assignee;
    private String avatar;
    private String decisionType;
    private String result;
    private String message;
    private String time;
    private String signature;
    private boolean showTransferRecord;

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

    /** The approver's task. */
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** The address (or stored path) of the approver's handwritten signature. */
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /** Whether the entry's task has transfer records to show. */
    public boolean isShowTransferRecord() {
        return showTransferRecord;
    }

    public void setShowTransferRecord(boolean showTransferRecord) {
        this.showTransferRecord = showTransferRecord;
    }
}
