// Stand-in for the workflow engine: how the approver may pick the next participants: scene ("only", "assign", ...),
// way ("empty", "mul", "multiorempty", "allow"), the preset value of the assign scene, and the persons the
// pick is limited to (allowList), must keep (requiredList) and may not pick (blackList).
package kd.bos.workflow.bpmn.model;

public class AllowNextPersonSetting {
    private String allowNextPersonScene;
    private String allowNextPersonWayAssign;
    private String sceneNextNodeAssignValue;
    private java.util.List<Long> allowList;
    private java.util.List<Long> requiredList;
    private java.util.List<Long> blackList;

    public String getAllowNextPersonScene() {
        return allowNextPersonScene;
    }

    public void setAllowNextPersonScene(String allowNextPersonScene) {
        this.allowNextPersonScene = allowNextPersonScene;
    }

    public String getAllowNextPersonWayAssign() {
        return allowNextPersonWayAssign;
    }

    public void setAllowNextPersonWayAssign(String allowNextPersonWayAssign) {
        this.allowNextPersonWayAssign = allowNextPersonWayAssign;
    }

    public String getSceneNextNodeAssignValue() {
        return sceneNextNodeAssignValue;
    }

    public void setSceneNextNodeAssignValue(String sceneNextNodeAssignValue) {
        this.sceneNextNodeAssignValue = sceneNextNodeAssignValue;
    }

    public java.util.List<Long> getAllowList() {
        return allowList;
    }

    public void setAllowList(java.util.List<Long> allowList) {
        this.allowList = allowList;
    }

    public java.util.List<Long> getRequiredList() {
        return requiredList;
    }

    public void setRequiredList(java.util.List<Long> requiredList) {
        this.requiredList = requiredList;
    }

    public java.util.List<Long> getBlackList() {
        return blackList;
    }

    public void setBlackList(java.util.List<Long> blackList) {
        this.blackList = blackList;
    }
}
