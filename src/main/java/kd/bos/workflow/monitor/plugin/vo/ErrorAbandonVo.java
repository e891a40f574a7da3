package kd.bos.workflow.monitor.plugin.vo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import kd.bos.workflow.engine.pojo.ErrorAbandonProcess;

/**
 * The outcome of a batch force-terminate, as the batch task feeds it back: the instances that could
 * not be terminated and the number of instances asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorAbandonVo {

    private List<ErrorAbandonProcess> errorAbandonProcesses;
    private int total;

    public List<ErrorAbandonProcess> getErrorAbandonProcesses() {
        return errorAbandonProcesses;
    }

    public void setErrorAbandonProcesses(List<ErrorAbandonProcess> errorAbandonProcesses) {
        this.errorAbandonProcesses = errorAbandonProcesses;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
