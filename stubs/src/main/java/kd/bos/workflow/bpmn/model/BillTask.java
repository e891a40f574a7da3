// Stand-in for the workflow engine: a bill (edit) task node of a process model.
package kd.bos.workflow.bpmn.model;

public class BillTask extends UserTask {
}
