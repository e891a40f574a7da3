// Stand-in for the workflow engine: tests on a task's category.
package kd.bos.workflow.engine.impl.util;

public class BpmnModelUtil {
    public static boolean instanceofAuditTask(String category) {
        return "AuditTask".equals(category);
    }

    public static boolean instanceofUserTaskOnly(String category) {
        return "UserTask".equals(category);
    }

    public static boolean instanceofYunzhijiaTask(String category) {
        return "YunzhijiaTask".equals(category);
    }

    public static boolean instanceofSSCApprover(String category) {
        return "SSCApprove".equals(category);
    }

    /** The text of a multi-language field of the instance's model; this stand-in keeps the model's own text. */
    public static kd.bos.dataentity.entity.ILocaleString getMultiLangFieldValue(Long procInstId, String key, kd.bos.dataentity.entity.ILocaleString value) {
        return value;
    }

    /** Whether the node follows the start event directly (as the model read says). */
    public static boolean isFirstNodeByModel(kd.bos.workflow.bpmn.model.FlowNode node) {
        return node != null && node.isIncomingFromStart();
    }

    /** The key of a decision option's name among the instance's texts. */
    public static String getDecisionNameMultiKey(String nodeId, String decisionId) {
        return nodeId + ".decisionOptions." + decisionId + ".name";
    }

    /** The text of a multi-language field of the instance's model; this stand-in keeps the model's own text. */
    public static kd.bos.dataentity.entity.ILocaleString getMultiLangFieldValue(Long procInstId, String key, String value) {
        return value == null ? null : new kd.bos.dataentity.entity.LocaleString(value);
    }
}
