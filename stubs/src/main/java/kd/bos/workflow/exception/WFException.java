// Stand-in for the workflow engine: an error of the workflow, with its code (or a plain message); the
// message is the code's pattern filled with the arguments.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFException extends KDException {
    private static final long serialVersionUID = 1L;
    private static final ErrorCode MESSAGE = new ErrorCode("bos.wf.error", "%s");

    public WFException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public WFException(String message) {
        super(MESSAGE, message);
    }

    public WFException(String message, Throwable cause) {
        super(cause, MESSAGE, message);
    }
}
