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

    /** Compensation tasks and events are hidden from the business-flow palette (workflow.config.hideCompensateTask). */
    public static boolean isHideCompensateTaskConfig() {
        return flag("hideCompensateTask");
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

    /** Whether coordination names the chosen persons plainly instead of by their positions. */
    public static boolean disablePreComputeParticipantPosition() {
        return flag("disablePreComputeParticipantPosition");
    }

    /** The configured name of the circulation action (workflow.config.circulationName), by default "传阅". */
    public static String getCirculationName() {
        Object name = Store.config().get("workflow.config.circulationName");
        return name == null ? ResManager.loadKDString("传阅", "WfConfigurationUtil_circulation", "bos-wf-engine") : name.toString();
    }

    /** The configured name of the reminder action (workflow.config.urgeName), by default "催办". */
    public static String getUrgeName() {
        Object name = Store.config().get("workflow.config.urgeName");
        return name == null ? ResManager.loadKDString("催办", "WfConfigurationUtil_urge", "bos-wf-engine") : name.toString();
    }

    /** Whether the third-party app (yunzhijia, yunzhijiaup, yunzhijiaeco, ...) is on (workflow.config.<app>Enable). */
    public static boolean isEnabled(String app) {
        return flag(app + "Enable");
    }

    /** A setting of a third-party app: workflow.config.<app>.<key>, or null. */
    private static String appSetting(String app, String key) {
        Object value = Store.config().get("workflow.config." + app + "." + key);
        return value == null ? null : value.toString();
    }

    /** The light app of the third-party app for that purpose (workflow.config.<app>.<key>.lightAppId). */
    public static String getLightAppId(String app, String key, String orgId) {
        return appSetting(app, key + ".lightAppId");
    }

    /** The main enterprise of the eco app (workflow.config.<app>.<key>.ecoMainEid). */
    public static String getEcoMainEid(String app, String key, String orgId) {
        return appSetting(app, key + ".ecoMainEid");
    }

    /** Whether the fields of a mobile bill summary may be set editable (workflow.config.mBillSummaryIsEdit). */
    public static boolean getMBillSummaryIsEdit() {
        return flag("mBillSummaryIsEdit");
    }

    public static boolean getMBillSummaryIsSupportExtendBtns() {
        return flag("mBillSummaryIsSupportExtendBtns");
    }

    /** Whether the approval pages show the additional notes tab (workflow.config.showTabFeedback). */
    public static boolean getShowTabFeedback() {
        return flag("showTabFeedback");
    }

    public static boolean isShowMobRecoedTabBar() {
        return flag("showMobRecoedTabBar");
    }

    /** A switch of the approval pages (workflow.config.<key>: ignorenextnode, ignoredefaultadvice, ...). */
    public static Boolean ignoreNextNode(String key) {
        return flag(key);
    }

    /** Whether no decision is preselected on the approval pages. */
    public static boolean isCancelDefaultDecision() {
        return flag("cancelDefaultDecision");
    }

    /** Whether a delegate handles a task as its owner would (then no transfer, coordination or add-sign). */
    public static boolean isTrustHandle() {
        return flag("trustHandle");
    }

    /** The PC approval page shows its record sidebar instead of the float menu (workflow.config.showRecordSidebar). */
    public static boolean isShowRecordSidebar() {
        return flag("showRecordSidebar");
    }

    /** A process may be enabled only with a start condition (workflow.config.mustStartupCondition). */
    public static boolean isMustStartupCondition() {
        return flag("mustStartupCondition");
    }

    /** Languages other than Chinese are enabled (workflow.config.enableOtherLang). */
    public static boolean isEnableOtherLang() {
        return flag("enableOtherLang");
    }
}
