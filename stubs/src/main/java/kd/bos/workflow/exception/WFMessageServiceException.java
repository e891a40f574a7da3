// Stand-in for the workflow engine: an error of the message service.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFMessageServiceException extends WFException {
    private static final long serialVersionUID = 1L;

    public WFMessageServiceException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
