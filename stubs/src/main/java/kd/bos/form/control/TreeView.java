// Stand-in for the host platform: a tree control; its state holds the node the user focused, the nodes added
// (recorded under "trees") and the checked nodes (recorded under "checkedNodes", in the order checked).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.host.Listeners;
import kd.bos.host.Record;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        Listeners.add(getView(), "treeNodeCheck", getKey(), listener);
    }

    /** Shows the node (with its children) in the tree. */
    public void addNode(TreeNode node) {
        roots.add(node);
        Record.of(getView()).put("trees", getKey(), JSON.parse(SerializationUtils.toJsonString(node)));
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
        recordChecked();
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            checked.add(node.getId());
        }
        recordChecked();
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
        recordChecked();
    }

    /** Fires the check event of the node to the tree's listeners, as when the user checks it. */
    public void treeNodeCheck(String rootId, String nodeId, Boolean check) {
        for (Object listener : ((FormView) getView()).getListeners().get("treeNodeCheck", getKey())) {
            ((TreeNodeCheckListener) listener).treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, check));
        }
    }

    /**
     * The user checks (or unchecks) a node on the client: the node and the nodes below it change their check, then
     * the tree's listeners hear it.
     */
    public void clientCheck(String nodeId, boolean check) {
        List<String> ids = new ArrayList<>();
        for (TreeNode root : roots) {
            collect(root.getTreeNode(nodeId, 16), ids);
        }
        if (ids.isEmpty()) {
            ids.add(nodeId);
        }
        if (check) {
            checked.addAll(ids);
        } else {
            checked.removeAll(ids);
        }
        recordChecked();
        treeNodeCheck(roots.isEmpty() ? null : roots.get(0).getId(), nodeId, check);
    }

    private static void collect(TreeNode node, List<String> ids) {
        if (node == null) {
            return;
        }
        ids.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, ids));
        }
    }

    private void recordChecked() {
        Record.of(getView()).put("checkedNodes", getKey(), new ArrayList<>(checked));
    }
}
