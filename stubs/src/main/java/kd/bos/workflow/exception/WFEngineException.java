// Stand-in for the workflow engine: an error the engine reports.
package kd.bos.workflow.exception;

public class WFEngineException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private kd.bos.exception.ErrorCode errorCode;

    public WFEngineException(String message) {
        super(message);
    }

    /** An error with a code; its message is the code's pattern filled with the arguments. */
    public WFEngineException(kd.bos.exception.ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public kd.bos.exception.ErrorCode getErrorCode() {
        return errorCode;
    }
}
