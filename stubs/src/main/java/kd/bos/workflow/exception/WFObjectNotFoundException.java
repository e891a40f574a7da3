// Stand-in for the workflow engine: an object the engine looked for does not exist.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFObjectNotFoundException extends WFException {
    private static final long serialVersionUID = 1L;

    public WFObjectNotFoundException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
