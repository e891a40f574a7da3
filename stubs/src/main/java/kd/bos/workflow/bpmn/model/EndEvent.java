// Stand-in for the workflow engine: an end event.
package kd.bos.workflow.bpmn.model;

public class EndEvent extends FlowNode {
}
