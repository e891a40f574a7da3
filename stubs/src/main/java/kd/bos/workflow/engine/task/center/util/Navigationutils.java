// Stand-in for the workflow engine: builds the navigation tree of the message center from its items.
package kd.bos.workflow.engine.task.center.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;

public class Navigationutils {
    /**
     * The root nodes of the items, in their order (a new list the caller may change); an item whose parent
     * is among the items becomes that node's child. No items give an empty list.
     */
    public static List<NavigationTreeNode> getNavigationNodes(List<TaskCenterNavigationEntity> items) {
        Map<String, NavigationTreeNode> nodes = new LinkedHashMap<>();
        for (TaskCenterNavigationEntity item : items == null ? new ArrayList<TaskCenterNavigationEntity>() : items) {
            NavigationTreeNode node = new NavigationTreeNode();
            node.setId(String.valueOf(item.getId()));
            node.setParentId(item.getParentid() == null ? null : String.valueOf(item.getParentid()));
            node.setNumber(item.getNumber());
            node.setName(item.getName());
            node.setGroup(item.getGroup());
            nodes.put(node.getId(), node);
        }
        List<NavigationTreeNode> roots = new ArrayList<>();
        for (NavigationTreeNode node : nodes.values()) {
            NavigationTreeNode parent = node.getParentId() == null ? null : nodes.get(node.getParentId());
            if (parent != null) {
                parent.getChildren().add(node);
            } else {
                roots.add(node);
            }
        }
        return roots;
    }
}
