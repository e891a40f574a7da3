// Stand-in for the workflow engine: a task node of a process model (user, audit, automatic, ... tasks).
package kd.bos.workflow.bpmn.model;

public class Task extends FlowNode {
}
