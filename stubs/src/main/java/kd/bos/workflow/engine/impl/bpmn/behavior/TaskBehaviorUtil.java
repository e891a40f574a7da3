// Stand-in for the workflow engine: task behaviour helpers.
package kd.bos.workflow.engine.impl.bpmn.behavior;

public class TaskBehaviorUtil {
    /** The key under which a task's control lists an extension plug-in of a node template. */
    public static String buildNodeExdNumControlKey(String nodeTemplateNumber, String pluginNumber) {
        return nodeTemplateNumber + "_" + pluginNumber;
    }
}
