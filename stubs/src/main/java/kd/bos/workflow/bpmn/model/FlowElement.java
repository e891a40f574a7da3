// Stand-in for the workflow engine: an element of a process model, read from the model's JSON.
package kd.bos.workflow.bpmn.model;

public class FlowElement {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
