package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;

/**
 * Custom event fired when the message center's navigation is built, so that the plug-ins of the view
 * can change the task nodes before they are sent to the client. The list is the one that is sent:
 * handlers change it in place.
 */
public class MCNavigationItemCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private final long userId;

    private final List<NavigationTreeNode> navigationNodes;

    public MCNavigationItemCustomEvent(Object source, String key, String eventName, String eventArgs, long userId,
            List<NavigationTreeNode> navigationNodes) {
        super(source, key, eventName, eventArgs);
        this.userId = userId;
        this.navigationNodes = navigationNodes;
    }

    /**
     * The user whose navigation is built.
     * @return the user id
     */
    public long getUserId() {
        return userId;
    }

    /**
     * The task nodes that are sent to the client (the same list, not a copy).
     * @return the task nodes
     */
    public List<NavigationTreeNode> getNavigationNodes() {
        return navigationNodes;
    }
}
