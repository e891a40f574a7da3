// Stand-in for the workflow engine: the designer's model type of a process type.
package kd.bos.workflow.bpmn.graph.codec;

public class GraphCodecUtils {
    public static String getModelTypeByProcessType(String processType) {
        return processType == null ? "AuditFlow" : processType;
    }
}
