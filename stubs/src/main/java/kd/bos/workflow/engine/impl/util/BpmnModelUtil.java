// Stand-in for the workflow engine: tests on a task's category.
package kd.bos.workflow.engine.impl.util;

public class BpmnModelUtil {
    public static boolean instanceofAuditTask(String category) {
        return "AuditTask".equals(category);
    }

    public static boolean instanceofUserTaskOnly(String category) {
        return "UserTask".equals(category);
    }
}
