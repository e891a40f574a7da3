// Stand-in for the host platform: hears the checking and unchecking of tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
