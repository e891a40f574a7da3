package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

/**
 * A next node the tiled approval page shows for the chosen decision: its id and the text shown
 * for it (the node and its persons).
 */
public class NextNodeVo {

    private String nextNodeId;

    private String nextNodeText;

    public String getNextNodeId() {
        return nextNodeId;
    }

    public void setNextNodeId(String nextNodeId) {
        this.nextNodeId = nextNodeId;
    }

    public String getNextNodeText() {
        return nextNodeText;
    }

    public void setNextNodeText(String nextNodeText) {
        this.nextNodeText = nextNodeText;
    }
}
