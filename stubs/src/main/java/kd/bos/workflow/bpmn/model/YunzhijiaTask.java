// Stand-in for the workflow engine: a Yunzhijia approval task node of a process model.
package kd.bos.workflow.bpmn.model;

public class YunzhijiaTask extends UserTask {
}
