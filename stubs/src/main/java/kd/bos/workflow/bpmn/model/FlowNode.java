// Stand-in for the workflow engine: a node of a process model.
package kd.bos.workflow.bpmn.model;

public class FlowNode extends FlowElement {
}
