package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Custom event fired when an approval page has created its data for a task to handle, so that
 * extension plug-ins can act on the task: its context and the node it is at. A handler may change
 * the node (for example its decision options) before the page reads it.
 */
public class AfterCreatNewDataForApprovalCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private final AgentTaskHandleContext taskHandleContext;

    private final Object extendParam;

    private final FlowElement flowElement;

    public AfterCreatNewDataForApprovalCustomEvent(Object source, String key, String eventName, String eventArgs,
            AgentTaskHandleContext taskHandleContext, Object extendParam, FlowElement flowElement) {
        super(source, key, eventName, eventArgs);
        this.taskHandleContext = taskHandleContext;
        this.extendParam = extendParam;
        this.flowElement = flowElement;
    }

    /**
     * The context of the task the page handles.
     */
    public AgentTaskHandleContext getTaskHandleContext() {
        return taskHandleContext;
    }

    /**
     * A further value of the caller; null when it gives none.
     */
    public Object getExtendParam() {
        return extendParam;
    }

    /**
     * The node of the task; may be null.
     */
    public FlowElement getFlowElement() {
        return flowElement;
    }
}
