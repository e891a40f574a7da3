// Stand-in for the workflow engine: a handled task in history.
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.task.TaskInfo;

public interface HistoricTaskInstanceEntity extends TaskInfo {
    /** The user who handled the task. */
    Long getAssigneeId();

    ILocaleString getStartNameFormat();

    /** The system the task comes from: empty or "wf" for a task of the workflow, else an outside system. */
    String getSource();
}
