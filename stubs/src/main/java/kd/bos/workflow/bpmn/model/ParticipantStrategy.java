// Stand-in for the workflow engine: the participant strategy of a node: one person only, or none allowed.
package kd.bos.workflow.bpmn.model;

public class ParticipantStrategy {
    private boolean singleParticipant;
    private boolean emptyParticipant;

    public boolean isSingleParticipant() {
        return singleParticipant;
    }

    public void setSingleParticipant(boolean singleParticipant) {
        this.singleParticipant = singleParticipant;
    }

    public boolean isEmptyParticipant() {
        return emptyParticipant;
    }

    public void setEmptyParticipant(boolean emptyParticipant) {
        this.emptyParticipant = emptyParticipant;
    }
}
