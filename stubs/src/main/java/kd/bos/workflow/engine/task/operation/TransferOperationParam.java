// Stand-in for the workflow engine: what a transfer of business tasks is asked with.
package kd.bos.workflow.engine.task.operation;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class TransferOperationParam {
    private List<Long> taskIds;
    private Long operaterId;
    private Long transfererId;
    private ILocaleString transferOpinion;
    private Boolean transferSubscribe;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Long getOperaterId() {
        return operaterId;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }

    /** The user the tasks go to. */
    public Long getTransfererId() {
        return transfererId;
    }

    public void setTransfererId(Long transfererId) {
        this.transfererId = transfererId;
    }

    public ILocaleString getTransferOpinion() {
        return transferOpinion;
    }

    public void setTransferOpinion(ILocaleString transferOpinion) {
        this.transferOpinion = transferOpinion;
    }

    public Boolean getTransferSubscribe() {
        return transferSubscribe;
    }

    public void setTransferSubscribe(Boolean transferSubscribe) {
        this.transferSubscribe = transferSubscribe;
    }
}
