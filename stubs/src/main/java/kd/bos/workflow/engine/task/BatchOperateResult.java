// Stand-in for the workflow engine: the result of an operation on several tasks: counts, the summary
// (validateMsg) and one result per task.
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

public class BatchOperateResult {
    private int sucessCount;
    private int failedCount;
    private String validateMsg;
    private final List<OperateResult> operateResults = new ArrayList<>();

    /** Adds the result of one task and counts it. */
    public void addOperateResult(OperateResult result) {
        operateResults.add(result);
        if ("failed".equals(result.getOperateStatus())) {
            failedCount++;
        } else {
            sucessCount++;
        }
    }

    public int getSucessCount() {
        return sucessCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public String getValidateMsg() {
        return validateMsg;
    }

    public void setValidateMsg(String validateMsg) {
        this.validateMsg = validateMsg;
    }

    public List<OperateResult> getOperateResults() {
        return operateResults;
    }
}
