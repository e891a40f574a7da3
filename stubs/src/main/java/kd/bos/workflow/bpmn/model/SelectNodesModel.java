// Stand-in for the workflow engine: a node a reject may go back to (its element id and name).
package kd.bos.workflow.bpmn.model;

public class SelectNodesModel {
    private String itemId;
    private String name;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
