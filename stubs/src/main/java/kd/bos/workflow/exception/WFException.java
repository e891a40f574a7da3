// Stand-in for the workflow engine: an error of the workflow module.
package kd.bos.workflow.exception;

public class WFException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WFException(String message) {
        super(message);
    }

    public WFException(String message, Throwable cause) {
        super(message, cause);
    }
}
