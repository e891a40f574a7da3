// Stand-in for the workflow engine: a task to handle.
package kd.bos.workflow.engine.task;

public interface Task extends TaskInfo {
}
