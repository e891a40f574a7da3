// Stand-in for the workflow engine: task behaviour helpers.
package kd.bos.workflow.engine.impl.bpmn.behavior;

public class TaskBehaviorUtil {
    /** The operation that checks the bill before a decision of that audit type, or null. */
    public static String getValidateByAuditTypeForBillSetting(kd.bos.workflow.bpmn.model.BillSetting billSetting, String auditType) {
        return billSetting.getValidateOperations() == null ? null : billSetting.getValidateOperations().get(auditType);
    }

    /** The key under which a task's control lists an extension plug-in of a node template. */
    public static String buildNodeExdNumControlKey(String nodeTemplateNumber, String pluginNumber) {
        return nodeTemplateNumber + "_" + pluginNumber;
    }
}
