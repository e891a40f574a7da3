// Stand-in for the workflow engine: the engine's error codes.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFErrorCode {
    public static ErrorCode businessUnknowOperationError() {
        return new ErrorCode("bos.wf.businessUnknowOperationError", "%s");
    }

    /** A bill operation run by the workflow failed; the message is the operation's own. */
    public static ErrorCode businessBizOperationError() {
        return new ErrorCode("bos.wf.businessBizOperationError", "%s");
    }
}
