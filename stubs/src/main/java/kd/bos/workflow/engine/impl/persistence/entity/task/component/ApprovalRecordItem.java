// Stand-in for the workflow engine: one approver's entry in an approval record.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private String openId;
    private List<String> trusteeOpenIds;
    private String activityName;
    private String subactivityname;
    private String assignee;
    private String result;
    private String message;
    private String addSignMsg;
    private String signature;
    private String time;
    private String nodeType;
    private boolean delegate;
    private boolean showTransferRecord;
    private boolean coordinate;
    private String taskId;
    private Long userId;
    private boolean callActivity;
    private String procInstId;
    private String handleState;
    private String procDefId;
    private List<ApprovalAttachmentInfo> attachments;
    private String avatar;
    private String decisionType;
    /** The opinion of the one who invited the coordinator (a coordination record). */
    private String coordInviteOpinion;
    /** For whom the entry was made (the one who asked for a coordination). */
    private String ownerName;
    /** The decision type of the entry's node group ("wait" while pending). */
    private String groupDecisionType;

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

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getSubactivityname() {
        return subactivityname;
    }

    public void setSubactivityname(String subactivityname) {
        this.subactivityname = subactivityname;
    }

    @Override
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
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

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(String addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public boolean isDelegate() {
        return delegate;
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = Boolean.TRUE.equals(delegate);
    }

    @Override
    public boolean isShowTransferRecord() {
        return showTransferRecord;
    }

    public void setShowTransferRecord(Boolean showTransferRecord) {
        this.showTransferRecord = Boolean.TRUE.equals(showTransferRecord);
    }

    @Override
    public boolean isCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Boolean coordinate) {
        this.coordinate = Boolean.TRUE.equals(coordinate);
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isCallActivity() {
        return callActivity;
    }

    public void setCallActivity(Boolean callActivity) {
        this.callActivity = Boolean.TRUE.equals(callActivity);
    }

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    @Override
    public String getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(String procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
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

    public String getCoordInviteOpinion() {
        return coordInviteOpinion;
    }

    public void setCoordInviteOpinion(String coordInviteOpinion) {
        this.coordInviteOpinion = coordInviteOpinion;
    }

    @Override
    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }
}
