// Stand-in for the workflow engine: an error of a task.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFTaskException extends WFException {
    private static final long serialVersionUID = 1L;

    public WFTaskException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
