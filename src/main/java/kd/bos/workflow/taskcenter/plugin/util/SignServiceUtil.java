package kd.bos.workflow.taskcenter.plugin.util;

import java.util.Map;

import kd.bos.workflow.util.WfCommonUtil;

/**
 * Helpers of the electronic signature on the approval pages.
 */
public class SignServiceUtil {

    /**
     * Whether the task control (the page cache "taskcontrol": the task's control JSON, which may be
     * empty or "null") turns the setting on, e.g. "dataSignedVerify" or "dataSignedAdd". The value
     * may be a Boolean or the text "true".
     */
    public static boolean isControlSetting(String taskControl, String key) {
        Map<String, Object> control = WfCommonUtil.getValueFromMapJson(taskControl);
        return WfCommonUtil.getBooleanValueFromJson(control, key);
    }
}
