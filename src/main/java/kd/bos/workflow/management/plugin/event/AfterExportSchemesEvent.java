package kd.bos.workflow.management.plugin.event;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;

/**
 * Fired to the plug-ins of the manage-centre list after it has exported process definitions with their
 * schemes. The key is the scene ("wfscheme") and the event name tells the action.
 */
public class AfterExportSchemesEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private final List<Long> processDefinitionIds;

    public AfterExportSchemesEvent(Object source, String key, String eventName, String eventArgs,
            List<Long> processDefinitionIds) {
        super(source, key, eventName, eventArgs);
        // Kept by reference: a listener sees the caller's list.
        this.processDefinitionIds = processDefinitionIds;
    }

    /**
     * The ids of the process definitions concerned.
     */
    public List<Long> getProcessDefinitionIds() {
        return processDefinitionIds;
    }
}
