// Stand-in for the workflow engine: a node of the message center's navigation tree, with its children.
package kd.bos.workflow.engine.task.center.util;

import java.util.ArrayList;
import java.util.List;

public class NavigationTreeNode {
    private String id;
    private String parentId;
    private String number;
    private String name;
    private String group;
    private final List<NavigationTreeNode> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<NavigationTreeNode> getChildren() {
        return children;
    }
}
