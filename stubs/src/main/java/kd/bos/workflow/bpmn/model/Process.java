// Stand-in for the workflow engine: the main process of a model.
package kd.bos.workflow.bpmn.model;

public class Process {
    private String id;
    private String processType;
    private final java.util.List<FlowElement> flowElements = new java.util.ArrayList<>();
    /** The fork and join structure around each node in parallel branches, by node id. */
    private final java.util.Map<String, kd.bos.workflow.domain.model.NodeForkJoinModel> forkJoinModels = new java.util.HashMap<>();

    public java.util.Map<String, kd.bos.workflow.domain.model.NodeForkJoinModel> getForkJoinModels() {
        return forkJoinModels;
    }

    public java.util.List<FlowElement> getFlowElements() {
        return flowElements;
    }

    /** The element with that id, or null. */
    public FlowElement getFlowElement(String id) {
        for (FlowElement element : flowElements) {
            if (element.getId() != null && element.getId().equals(id)) {
                return element;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }
}
