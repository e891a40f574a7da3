/*
 * Plain option holder for showing approval records: two chat-hiding flags, client-type flags, a
 * page id and a process instance id. Each setter stores its value without checks and returns this,
 * so calls chain, for example new ApprovalRecordParam().setIsPC(true).setProcInstId(id). Every
 * boolean starts false, and pageId and procInstId start null until set. Because procInstId is a
 * boxed Long, callers can tell an unset id (null) apart from an id of zero.
 */
package kd.bos.workflow.taskcenter.plugin.entity;

public class ApprovalRecordParam {
    private boolean hideMoreChat;
    private boolean hideChat;
    private boolean isPC;
    private boolean approvalIsNew;
    private String pageId;
    private boolean isDDOrQYWX;
    private Long procInstId;

    public boolean getHideMoreChat() {
        return hideMoreChat;
    }

    public ApprovalRecordParam setHideMoreChat(boolean hideMoreChat) {
        this.hideMoreChat = hideMoreChat;
        return this;
    }

    public boolean getHideChat() {
        return hideChat;
    }

    public ApprovalRecordParam setHideChat(boolean hideChat) {
        this.hideChat = hideChat;
        return this;
    }

    public boolean getIsPC() {
        return isPC;
    }

    /**
     * The parameter is named PC but is stored in isPC, and getIsPC reads it back.
     */
    public ApprovalRecordParam setIsPC(boolean PC) {
        isPC = PC;
        return this;
    }

    public boolean getApprovalIsNew() {
        return approvalIsNew;
    }

    public ApprovalRecordParam setApprovalIsNew(boolean approvalIsNew) {
        this.approvalIsNew = approvalIsNew;
        return this;
    }

    public String getPageId() {
        return pageId;
    }

    public ApprovalRecordParam setPageId(String pageId) {
        this.pageId = pageId;
        return this;
    }

    public boolean getIsDDOrQYWX() {
        return isDDOrQYWX;
    }

    public ApprovalRecordParam setIsDDOrQYWX(boolean isDDOrQYWX) {
        this.isDDOrQYWX = isDDOrQYWX;
        return this;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public ApprovalRecordParam setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
        return this;
    }
}
