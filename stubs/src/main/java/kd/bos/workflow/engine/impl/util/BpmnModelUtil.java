// Stand-in for the workflow engine: tests on a task's category, and the properties of a diagram cell.
package kd.bos.workflow.engine.impl.util;

public class BpmnModelUtil {
    /** Sets a property of a cell's properties; a dotted key ("a.b") goes into nested maps, created as needed. */
    @SuppressWarnings("unchecked")
    public static void setProperty(java.util.Map<String, Object> properties, String key, Object value) {
        String[] path = key.split("\\.");
        java.util.Map<String, Object> target = properties;
        for (int i = 0; i < path.length - 1; i++) {
            Object inner = target.get(path[i]);
            if (!(inner instanceof java.util.Map)) {
                inner = new java.util.LinkedHashMap<String, Object>();
                target.put(path[i], inner);
            }
            target = (java.util.Map<String, Object>) inner;
        }
        target.put(path[path.length - 1], value);
    }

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
