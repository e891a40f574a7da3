// Stand-in for the workflow engine: a handle log of a task (store entity wf_taskhandlelog: taskId, type,
// ownerId = who acted, assigneeid = to whom, opinion, createDate; the names as the engine shows them).
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

public class TaskHandleLogEntity {
    private Long ownerId;
    private Long assigneeid;
    private String ownerFormat;
    private String assigneeFormat;
    private String opinion;
    private Date createDate;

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

    public String getOwnerFormat() {
        return ownerFormat;
    }

    public void setOwnerFormat(String ownerFormat) {
        this.ownerFormat = ownerFormat;
    }

    public String getAssigneeFormat() {
        return assigneeFormat;
    }

    public void setAssigneeFormat(String assigneeFormat) {
        this.assigneeFormat = assigneeFormat;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
