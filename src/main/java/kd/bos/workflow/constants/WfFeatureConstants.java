/*
 * String keys for a before-close approval plugin: the plugin's fully qualified class name and two
 * cache key names it uses.
 */
package kd.bos.workflow.constants;

public class WfFeatureConstants {
    /**
     * 单据关闭前处理插件
     */
    public static final String APPROVALBEFORECLOSEDPLUGIN_PLUGIN_NAME = "kd.bos.workflow.autogonext.plugin.ApprovalBeforeClosedPlugin";
    public static final String APPROVALBEFORECLOSEDPLUGIN_CACHEKEY_APPROVALSCENE = "approvalScene";
    public static final String APPROVALBEFORECLOSEDPLUGIN_AUTOEXENEXTTASKLIST = "autoExeNextTaskList";
}
