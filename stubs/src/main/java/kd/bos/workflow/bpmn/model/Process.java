// Stand-in for the workflow engine: the main process of a model.
package kd.bos.workflow.bpmn.model;

public class Process {
    private String processType;

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }
}
