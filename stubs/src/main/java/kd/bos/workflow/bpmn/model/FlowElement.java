// Stand-in for the workflow engine: an element of a process model, read from the model's JSON.
package kd.bos.workflow.bpmn.model;

public class FlowElement {
    private String id;
    private String name;
    /** The number of the bill summary that the business flow's side bar shows for the node. */
    private String bizFlowBillSummary;

    /** The element's kind: the name of its class (UserTask, AuditTask, CallActivity, ...). */
    public String getType() {
        return getClass().getSimpleName();
    }

    public String getBizFlowBillSummary() {
        return bizFlowBillSummary;
    }

    public void setBizFlowBillSummary(String bizFlowBillSummary) {
        this.bizFlowBillSummary = bizFlowBillSummary;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
