// Stand-in for the workflow engine: its error codes.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFErrorCode {
    public static ErrorCode businessUnknowOperationError() {
        return new ErrorCode("bos.wf.businessUnknowOperationError", "%s");
    }
}
