package kd.bos.workflow.design.plugin.event;

import java.util.LinkedHashMap;

import kd.bos.form.events.CustomEventArgs;

/**
 * Fired to the form plug-ins when a record control uses the page's own chat instead of Yunzhijia: it
 * carries the open ids of the people to talk to and the click's parameters, so a plug-in can open its
 * chat.
 */
public class OpenCustomChatEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private final String[] openIds;

    private final LinkedHashMap<?, ?> param;

    public OpenCustomChatEvent(Object source, String key, String eventName, String eventArgs, String[] openIds,
            LinkedHashMap<?, ?> param) {
        super(source, key, eventName, eventArgs);
        // Both are kept by reference, so a plug-in sees (and may change) the caller's objects.
        this.openIds = openIds;
        this.param = param;
    }

    /**
     * The open ids of the people to talk to, without the current user.
     */
    public String[] getOpenIds() {
        return openIds;
    }

    /**
     * The parameters of the click (businessKey, clickScene, groupName, ...).
     */
    public LinkedHashMap<?, ?> getParam() {
        return param;
    }
}
