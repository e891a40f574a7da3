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

    /** The view is neither a list nor a bill, so it names no bill whose flowchart could be shown. */
    public static ErrorCode viewFlowchartBillIdError() {
        return new ErrorCode("bos.wf.viewFlowchartBillIdError", "无法从页面[%s]获取单据ID，不能查看流程图。");
    }

    public static ErrorCode workflowEngineNotConfiguration() {
        return new ErrorCode("bos.wf.workflowEngineNotConfiguration", "工作流引擎未配置，请联系管理员。");
    }

    public static ErrorCode processSuspendSimple() {
        return new ErrorCode("bos.wf.processSuspendSimple", "流程实例已挂起，是否解除挂起后跳转？");
    }

    public static ErrorCode processSuspend() {
        return new ErrorCode("bos.wf.processSuspend", "单据[%s]的流程实例已挂起，是否解除挂起后跳转？");
    }

    /** A condition could not be parsed; the message is the cause's. */
    public static ErrorCode conditionParseError() {
        return new ErrorCode("bos.wf.conditionParseError", "%s");
    }
}
