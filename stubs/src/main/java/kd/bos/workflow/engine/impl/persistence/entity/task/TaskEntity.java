// Stand-in for the workflow engine: a task to handle, as the plug-ins read it.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.task.TaskInfo;

public interface TaskEntity extends TaskInfo {
    String getBillNo();
}
