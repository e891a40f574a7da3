// Stand-in for the workflow engine: configuration values, taken from the run file's config.
package kd.bos.workflow.engine;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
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

    /** The workflow engine runs unless the run file's config sets workflow.service.available to false. */
    public static boolean canRunWorkflow() {
        return !Boolean.FALSE.equals(Store.config().get("workflow.service.available"));
    }

    /** The flowchart of a bill not yet in a process is predicted (workflow.config.canViewChartWithoutSubmit). */
    public static boolean canViewChartWithoutSubmit() {
        return flag("canViewChartWithoutSubmit");
    }

    /** The configured label of a transfer: the text, or per language ({"zh_CN": ...} JSON); by default "转交". */
    public static String getTransferName(String value) {
        return label(value, ResManager.loadKDString("转交", "WfConfigurationUtil_transfer", "bos-wf-engine"));
    }

    /** The configured label of a coordination: the text, or per language ({"zh_CN": ...} JSON); by default "加签". */
    public static String getCoordinateName(String value) {
        return label(value, ResManager.loadKDString("加签", "WfConfigurationUtil_coordinate", "bos-wf-engine"));
    }

    private static String label(String value, String defaultLabel) {
        if (value == null || value.trim().isEmpty()) {
            return defaultLabel;
        }
        if (value.trim().startsWith("{")) {
            JSONObject texts = JSON.parseObject(value);
            String text = texts.getString(RequestContext.get().getLang().name());
            text = text == null || text.isEmpty() ? texts.getString("zh_CN") : text;
            return text == null || text.isEmpty() ? defaultLabel : text;
        }
        return value;
    }

    /** The configured name of the coordinate action (workflow.config.coordinateName), by default "加签". */
    public static String getCoordinateName() {
        Object name = Store.config().get("workflow.config.coordinateName");
        return name == null ? "加签" : name.toString();
    }

    public static Object getConfigCenterVal(String key) {
        return Store.config().get(key);
    }

    /** The config-centre values of the keys (absent keys are left out). */
    public static Map<String, Object> getConfigCenterVals(String[] keys) {
        Map<String, Object> values = new HashMap<>();
        for (String key : keys) {
            if (Store.config().containsKey(key)) {
                values.put(key, Store.config().get(key));
            }
        }
        return values;
    }

    /** The class that replaces the engine's approval records (workflow.customApprovalRecordClass), or null. */
    public static String getCustomApprovalRecordClass() {
        Object name = Store.config().get("workflow.customApprovalRecordClass");
        return name == null ? null : name.toString();
    }

    /** Whether the tenant uses Yunzhijia (workflow.config.yunzhijiaEnable). */
    public static boolean isYunzhijiaEnable() {
        return flag("yunzhijiaEnable");
    }

    /** Whether approval records show the newest first (workflow.config.recordSortDesc). */
    public static boolean getRecordSortDesc() {
        return flag("recordSortDesc");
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
