package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Custom event fired before a mobile approval page adds its toolbar buttons, so that the plug-ins
 * of the view can change them: the buttons by toolbar key, which handlers may edit in place or
 * replace. The event arguments name the page's scene (toHandle, handled, applyed, ...).
 */
public class ApprovalButtonSettingCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private Map<String, List<ApprovalButtonSetting>> approvalButtonSettings;

    public ApprovalButtonSettingCustomEvent(Object source, String key, String eventName, String eventArgs,
            Map<String, List<ApprovalButtonSetting>> approvalButtonSettings) {
        super(source, key, eventName, eventArgs);
        this.approvalButtonSettings = approvalButtonSettings;
    }

    /**
     * The page's scene.
     */
    public String getScene() {
        return getEventArgs();
    }

    public Map<String, List<ApprovalButtonSetting>> getApprovalButtonSettings() {
        return approvalButtonSettings;
    }

    public void setApprovalButtonSettings(Map<String, List<ApprovalButtonSetting>> approvalButtonSettings) {
        this.approvalButtonSettings = approvalButtonSettings;
    }
}
