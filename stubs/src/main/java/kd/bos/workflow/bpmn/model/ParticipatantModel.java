// Stand-in for the workflow engine: the participants of a node: the users its participant rule gives (userIds, in order),
// how they are shown (displayInfo) and whether the node may have none.
package kd.bos.workflow.bpmn.model;

public class ParticipatantModel {
    private java.util.List<Long> userIds;
    private String displayInfo;
    private boolean allowNoneParticipant;

    public java.util.List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(java.util.List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(String displayInfo) {
        this.displayInfo = displayInfo;
    }

    public boolean isAllowNoneParticipant() {
        return allowNoneParticipant;
    }

    public void setAllowNoneParticipant(boolean allowNoneParticipant) {
        this.allowNoneParticipant = allowNoneParticipant;
    }
}
