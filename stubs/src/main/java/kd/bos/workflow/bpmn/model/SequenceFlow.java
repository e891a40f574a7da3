// Stand-in for the workflow engine: a sequence flow of a process model: from the element sourceRef to the element targetRef.
package kd.bos.workflow.bpmn.model;

public class SequenceFlow extends FlowElement {
    private String sourceRef;
    private String targetRef;

    public String getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }
}
