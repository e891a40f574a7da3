// Stand-in for the workflow engine: a node of a process model.
package kd.bos.workflow.bpmn.model;

public class FlowNode extends FlowElement {
    /** True when a sequence flow leads into the node from the start event. */
    private boolean incomingFromStart;

    public boolean isIncomingFromStart() {
        return incomingFromStart;
    }

    public void setIncomingFromStart(boolean incomingFromStart) {
        this.incomingFromStart = incomingFromStart;
    }
}
