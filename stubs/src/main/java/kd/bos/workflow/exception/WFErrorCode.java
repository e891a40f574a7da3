// Stand-in for the workflow engine: its error codes.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFErrorCode {
    public static ErrorCode processSuspendSimple() {
        return new ErrorCode("bos.wf.processSuspendSimple", "流程实例已挂起，是否解除挂起后跳转？");
    }

    public static ErrorCode processSuspend() {
        return new ErrorCode("bos.wf.processSuspend", "单据[%s]的流程实例已挂起，是否解除挂起后跳转？");
    }
}
