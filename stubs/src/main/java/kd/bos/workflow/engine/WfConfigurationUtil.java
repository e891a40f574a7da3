// Stand-in for the workflow engine: configuration values, taken from the run file's config.
package kd.bos.workflow.engine;

import kd.bos.host.Store;

public class WfConfigurationUtil {
    public static boolean isEnableShowMutiLangLog() {
        return Boolean.TRUE.equals(Store.config().get("workflow.config.enableShowMutiLangLog"));
    }

    /** The configured name of the transfer action (workflow.config.transferName), by default "转交". */
    public static String getTransferName() {
        Object name = Store.config().get("workflow.config.transferName");
        return name == null ? "转交" : name.toString();
    }

    /** The configured name of the coordinate action (workflow.config.coordinateName), by default "加签". */
    public static String getCoordinateName() {
        Object name = Store.config().get("workflow.config.coordinateName");
        return name == null ? "加签" : name.toString();
    }

    public static Object getConfigCenterVal(String key) {
        return Store.config().get(key);
    }

    private static boolean flag(String name) {
        return Boolean.TRUE.equals(Store.config().get("workflow.config." + name));
    }

    public static boolean getReturnToYjzTodo() {
        return flag("returnToYjzTodo");
    }

    public static boolean sensitiveChangeSwitch() {
        return flag("sensitiveChangeSwitch");
    }

    public static boolean isShowSensitiveChange() {
        return flag("showSensitiveChange");
    }

    public static boolean needDataSigned() {
        return flag("needDataSigned");
    }

    public static boolean isIgnoreNoThroughNode() {
        return flag("ignoreNoThroughNode");
    }

    public static boolean isShowInteractionMessage() {
        return flag("showInteractionMessage");
    }

    /** The longest allowed process key (workflow.config.processKeyMaxLength), by default 50. */
    public static int getWorkflowProcessKeyMaxLength() {
        Object length = Store.config().get("workflow.config.processKeyMaxLength");
        return length == null ? 50 : Integer.parseInt(length.toString());
    }

    public static boolean isFilterDataByOrg() {
        return flag("filterDataByOrg");
    }

    public static boolean subProcDisplayTerminateDecisionScene() {
        return flag("subProcDisplayTerminateDecisionScene");
    }
}
