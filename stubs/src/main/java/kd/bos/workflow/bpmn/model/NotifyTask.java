// Stand-in for the workflow engine: a notification node.
package kd.bos.workflow.bpmn.model;

public class NotifyTask extends Task {
}
