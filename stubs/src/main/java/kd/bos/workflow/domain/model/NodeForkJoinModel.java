// Stand-in for the workflow engine: the fork and join structure around a node (its forks, as text: nodes
// with equal texts lie in the same branches).
package kd.bos.workflow.domain.model;

public class NodeForkJoinModel {
    private String forkStructure;

    public String getForkStructure() {
        return forkStructure;
    }

    public void setForkStructure(String forkStructure) {
        this.forkStructure = forkStructure;
    }
}
