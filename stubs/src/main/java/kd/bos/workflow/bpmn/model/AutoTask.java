// Stand-in for the workflow engine: an automatic node.
package kd.bos.workflow.bpmn.model;

public class AutoTask extends Task {
}
