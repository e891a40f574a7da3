// Stand-in for the workflow engine: the designer's model type of a process type.
package kd.bos.workflow.bpmn.graph.codec;

public class GraphCodecUtils {
    public static String getModelTypeByProcessType(String processType) {
        return processType == null ? "AuditFlow" : processType;
    }

    /** The cell style ("key=value;...") with the key set to the value, added when absent. */
    public static String updateStyleProperty(String style, String key, String value) {
        StringBuilder result = new StringBuilder();
        boolean found = false;
        for (String part : style == null ? new String[0] : style.split(";")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.startsWith(key + "=")) {
                part = key + "=" + value;
                found = true;
            }
            result.append(part).append(';');
        }
        if (!found) {
            result.append(key).append('=').append(value).append(';');
        }
        return result.toString();
    }
}
