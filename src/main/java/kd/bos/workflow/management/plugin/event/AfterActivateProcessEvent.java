package kd.bos.workflow.management.plugin.event;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;

/**
 * Fired to the plug-ins of the manage-centre list after it has enabled process definitions. The key is
 * the scene ("wfscheme") and the event name tells the action.
 */
public class AfterActivateProcessEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private final List<Long> processIds;

    public AfterActivateProcessEvent(Object source, String key, String eventName, String eventArgs, List<Long> processIds) {
        super(source, key, eventName, eventArgs);
        // Kept by reference: a listener sees the caller's list.
        this.processIds = processIds;
    }

    /**
     * The ids of the process definitions concerned.
     */
    public List<Long> getProcessIds() {
        return processIds;
    }
}
