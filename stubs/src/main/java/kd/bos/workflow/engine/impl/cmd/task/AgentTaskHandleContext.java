// Stand-in for the workflow engine: what the engine tells a task page about the task it handles.
package kd.bos.workflow.engine.impl.cmd.task;

public class AgentTaskHandleContext {
    private Long taskId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
