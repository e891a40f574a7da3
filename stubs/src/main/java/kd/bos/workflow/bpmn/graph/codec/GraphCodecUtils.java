// Stand-in for the workflow engine: the designer's model type of a process type, and the graph XML of a process model
// (mxGraphModel/root: a cell "0" whose Object names the process, a vertex cell per node, an edge cell per sequence
// flow).
package kd.bos.workflow.bpmn.graph.codec;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;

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

    /** The graph XML of the model (the root element of its document). */
    public static Node convertBpmnModelToNode(BpmnModel model, GraphCodecContext context) {
        Document document = DocumentHelper.createDocument();
        Element graph = document.addElement("mxGraphModel");
        Element root = graph.addElement("root");
        root.addElement("mxCell").addAttribute("id", "0").addElement("Object")
                .addAttribute("process_id", model.getMainProcess().getId())
                .addAttribute("processType", model.getMainProcess().getProcessType())
                .addAttribute("billRelation", String.valueOf(context.isBillRelation()));
        for (FlowElement element : model.getMainProcess().getFlowElements()) {
            Element cell = root.addElement("mxCell").addAttribute("id", element.getId()).addAttribute("parent", "0");
            if (element instanceof SequenceFlow) {
                cell.addAttribute("edge", "1").addAttribute("source", ((SequenceFlow) element).getSourceRef())
                        .addAttribute("target", ((SequenceFlow) element).getTargetRef());
            } else {
                cell.addAttribute("vertex", "1").addAttribute("value", element.getName()).addAttribute("type", element.getType());
            }
        }
        return graph;
    }
}
