// Stand-in for the workflow engine: a task to handle, as the plug-ins read it.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.task.TaskInfo;

public interface TaskEntity extends TaskInfo {
    String getBillNo();

    ILocaleString getStartNameFormat();

    /** False once the task no longer shows in the to-do list (handled meanwhile); absent means shown. */
    boolean isDisplay();

    /** The system the task comes from: empty or "wf" for a task of the workflow, else an outside system. */
    String getSource();
}
