// Stand-in for the workflow engine: a process model.
package kd.bos.workflow.bpmn.model;

public class BpmnModel {
    private Process mainProcess = new Process();

    public Process getMainProcess() {
        return mainProcess;
    }

    public void setMainProcess(Process mainProcess) {
        this.mainProcess = mainProcess;
    }

    /** The element with that id, or null. */
    public FlowElement getFlowElement(String id) {
        return mainProcess.getFlowElement(id);
    }
}
