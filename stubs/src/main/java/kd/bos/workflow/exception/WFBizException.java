// Stand-in for the workflow engine: a business error of an instance, with its code.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFBizException extends KDException {
    private static final long serialVersionUID = 1L;
    private final Long processInstanceId;

    public WFBizException(ErrorCode errorCode, Long processInstanceId, Object... args) {
        super(errorCode, args);
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }
}
