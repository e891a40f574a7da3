// Stand-in for the workflow engine: the result of an operation on one task ("success" or "failed").
package kd.bos.workflow.engine.task;

public class OperateResult {
    private Long taskId;
    private String operateStatus;
    private String operateMsg;

    public OperateResult(Long taskId, String operateStatus, String operateMsg) {
        this.taskId = taskId;
        this.operateStatus = operateStatus;
        this.operateMsg = operateMsg;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getOperateStatus() {
        return operateStatus;
    }

    public String getOperateMsg() {
        return operateMsg;
    }
}
