// Stand-in for the host platform: a tree control; its state holds the node the user focused.
package kd.bos.form.control;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }
}
