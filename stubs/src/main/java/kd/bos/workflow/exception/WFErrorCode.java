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

    /** The task has no decision options to show. */
    public static ErrorCode decisionOptionsNotExist() {
        return new ErrorCode("bos.wf.decisionOptionsNotExist", "当前节点没有设置审批决策。");
    }

    /** No next node could be found on the routes of the process: an error of its design. */
    public static ErrorCode getNextNodeErrorProcessDesigenEr() {
        return new ErrorCode("bos.wf.getNextNodeErrorProcessDesigenEr", "节点[%s]找不到下一个节点，请检查流程设计。");
    }

    /** A bill operation failed: [operation name, message]. */
    public static ErrorCode businessOperationError() {
        return new ErrorCode("bos.wf.businessOperationError", "%s失败：%s");
    }

    /** The object the engine looked for does not exist. */
    public static ErrorCode objectNotFound() {
        return new ErrorCode("bos.wf.objectNotFound", "%s[%s]不存在，可能已被处理。");
    }

    /** Enabling the process would pass the number of processes the licence allows. */
    public static ErrorCode licenseExceedLimitException() {
        return new ErrorCode("bos.wf.licenseExceedLimitException", "启用的流程数已达到许可上限[%s]。");
    }
}
