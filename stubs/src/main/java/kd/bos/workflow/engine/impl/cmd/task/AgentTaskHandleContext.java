// Stand-in for the workflow engine: what the engine tells a task page about the task it handles (the engine
// hands out a TaskHandleContext, which holds the values).
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.task.TaskInfo;

public abstract class AgentTaskHandleContext {
    private Long taskId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public abstract TaskInfo getTask();

    public abstract String getType();

    public abstract Boolean getOnlyView();

    public abstract Boolean getPcShow();

    public abstract Boolean getBillExist();

    /** True when the page shows the task's bill only for viewing. */
    public abstract Boolean getBillView();

    public abstract boolean isFromHistory();

    public abstract String getFormKey();

    public abstract String getMobileFormKey();

    public abstract Boolean getTaskExist();

    public abstract String getTaskNotExistReason();

    public abstract Boolean getTaskCoordinate();
}
