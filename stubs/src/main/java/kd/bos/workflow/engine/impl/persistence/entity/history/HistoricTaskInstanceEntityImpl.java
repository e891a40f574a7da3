// Stand-in for the workflow engine: a handled task in history (store entity wf_hitaskinst).
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

public class HistoricTaskInstanceEntityImpl extends TaskEntityImpl implements HistoricTaskInstanceEntity {
    private Long assigneeId;

    @Override
    public Long getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(Long assigneeId) {
        this.assigneeId = assigneeId;
    }
}
