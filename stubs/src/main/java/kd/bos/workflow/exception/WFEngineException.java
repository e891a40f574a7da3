// Stand-in for the workflow engine: an error the engine reports.
package kd.bos.workflow.exception;

public class WFEngineException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WFEngineException(String message) {
        super(message);
    }
}
