// Stand-in for the workflow engine: a user linked to a task (store entity wf_identitylink).
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class IdentityLinkEntity {
    private Long taskId;
    private Long userId;
    private String type;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
