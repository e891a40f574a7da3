// Stand-in for the workflow engine: a handle log of a task (store entity wf_taskhandlelog: taskId, type,
// ownerId = who acted, assigneeid = to whom).
package kd.bos.workflow.engine.impl.persistence.entity.task;

public class TaskHandleLogEntity {
    private Long ownerId;
    private Long assigneeid;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getAssigneeid() {
        return assigneeid;
    }

    public void setAssigneeid(Long assigneeid) {
        this.assigneeid = assigneeid;
    }
}
