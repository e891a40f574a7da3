package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Custom event fired when a task page has created its data for a handled task, so that extension
 * plug-ins can act on it: the handled-task counterpart of
 * {@link AfterCreatNewDataForApprovalCustomEvent}.
 */
public class AfterCreatNewDataForHandledCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private final AgentTaskHandleContext taskHandleContext;

    private final Object extendParam;

    public AfterCreatNewDataForHandledCustomEvent(Object source, String key, String eventName, String eventArgs,
            AgentTaskHandleContext taskHandleContext, Object extendParam) {
        super(source, key, eventName, eventArgs);
        this.taskHandleContext = taskHandleContext;
        this.extendParam = extendParam;
    }

    /**
     * The context of the handled task the page shows.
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
}
