// Stand-in for the workflow engine: a node of a process model.
package kd.bos.workflow.bpmn.model;

public class FlowNode extends FlowElement {
    /** True when a sequence flow leads into the node from the start event. */
    private boolean incomingFromStart;
    /** True for a node where parallel branches join; inSet says when it is entered ("enterwhenallarrive", ...). */
    private Boolean join;
    private String inSet;

    public Boolean getJoin() {
        return join;
    }

    public void setJoin(Boolean join) {
        this.join = join;
    }

    public String getInSet() {
        return inSet;
    }

    public void setInSet(String inSet) {
        this.inSet = inSet;
    }

    public boolean isIncomingFromStart() {
        return incomingFromStart;
    }

    public void setIncomingFromStart(boolean incomingFromStart) {
        this.incomingFromStart = incomingFromStart;
    }
}
