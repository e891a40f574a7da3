// Stand-in for the workflow engine: a failed bill operation, with the operation's result.
package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFBizOperationException extends KDException {
    private static final long serialVersionUID = 1L;

    private OperationResult operationResult;
    private final Object[] args;

    public WFBizOperationException(Object cause, ErrorCode errorCode, Object[] args) {
        super(cause instanceof Throwable ? (Throwable) cause : null, errorCode, args);
        this.args = args;
    }

    /** The arguments of the error's message (operation name, message, and possibly the error level). */
    public Object[] getArgs() {
        return args;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
