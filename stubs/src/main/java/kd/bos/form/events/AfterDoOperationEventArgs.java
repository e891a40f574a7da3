// Stand-in for the host platform: an operation that has run, with its result.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, OperationResult operationResult) {
        super(source);
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** The key of the operation that ran (the source is the operation). */
    public String getOperateKey() {
        return ((kd.bos.form.operate.FormOperate) getSource()).getOperateKey();
    }
}
