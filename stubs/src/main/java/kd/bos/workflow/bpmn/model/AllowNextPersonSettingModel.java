// Stand-in for the workflow engine: whether an audit node lets the approver pick the next participants.
package kd.bos.workflow.bpmn.model;

public class AllowNextPersonSettingModel {
    private boolean allowNextPersonWhenMatch;
    private AllowNextPersonSetting allowNextPersonSetting;

    public boolean isAllowNextPersonWhenMatch() {
        return allowNextPersonWhenMatch;
    }

    public void setAllowNextPersonWhenMatch(boolean allowNextPersonWhenMatch) {
        this.allowNextPersonWhenMatch = allowNextPersonWhenMatch;
    }

    public AllowNextPersonSetting getAllowNextPersonSetting() {
        return allowNextPersonSetting;
    }

    public void setAllowNextPersonSetting(AllowNextPersonSetting allowNextPersonSetting) {
        this.allowNextPersonSetting = allowNextPersonSetting;
    }
}
