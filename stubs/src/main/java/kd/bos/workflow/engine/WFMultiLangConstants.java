// Stand-in for the workflow engine: shared texts.
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

public class WFMultiLangConstants {
    public static String getBillNotExistTip() {
        return ResManager.loadKDString("单据不存在或已被删除。", "WFMultiLangConstants_1", "bos-wf-engine");
    }

    public static String getNoDataSelectedTip() {
        return ResManager.loadKDString("请选择要操作的数据。", "WFMultiLangConstants_2", "bos-wf-engine");
    }

    public static String getAbandonCauseSuccess() {
        return ResManager.loadKDString("终止单据成功。", "WFMultiLangConstants_3", "bos-wf-engine");
    }

    public static String getNotAdminForOperation() {
        return ResManager.loadKDString("您不是所选组织的流程管理员，不能操作。", "WFMultiLangConstants_4", "bos-wf-engine");
    }

    public static String getProcessNodeNoInfo() {
        return ResManager.loadKDString("未找到流程节点信息。", "WFMultiLangConstants_6", "bos-wf-engine");
    }

    public static String getViewFlowChartErrorInfo() {
        return ResManager.loadKDString("查看流程图失败，原因：%s", "WFMultiLangConstants_7", "bos-wf-engine");
    }

    public static kd.bos.dataentity.entity.ILocaleString getForceRejectName() {
        return new kd.bos.dataentity.entity.LocaleString(ResManager.loadKDString("强制不采纳", "WFMultiLangConstants_5", "bos-wf-engine"));
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "bos-wf-engine");
    }

    public static String getAllApprovalRecordName() {
        return text("全部审批记录", "WFMultiLangConstants_13");
    }

    public static String getCoTransferName() {
        return text("协办转交", "WFMultiLangConstants_14");
    }

    public static String getFlowChartName() {
        return text("流程图", "WFMultiLangConstants_15");
    }

    public static String getGroupDiscussName() {
        return text("发起群聊", "WFMultiLangConstants_16");
    }

    public static String getReviewDiscussName() {
        return text("评审讨论", "WFMultiLangConstants_17");
    }

    public static String getPreComputatorName() {
        return text("流程预测", "WFMultiLangConstants_18");
    }

    public static String getIsNotTaskParticipant() {
        return text("您不是当前任务的参与人，不能操作。", "WFMultiLangConstants_19");
    }

    public static String getNotSupportSign() {
        return text("该任务需要签章，请到PC端处理。", "WFMultiLangConstants_20");
    }

    public static String getTaskAlreadyDealName() {
        return text("任务已处理。", "WFMultiLangConstants_21");
    }

    public static String getTaskIsForceRejectName() {
        return text("该任务已被强制不采纳，只能查看。", "WFMultiLangConstants_22");
    }

    public static String getTitleAddSign() {
        return text("加签", "WFMultiLangConstants_23");
    }

    public static String getTitleAddSignSuccess() {
        return text("加签成功。", "WFMultiLangConstants_24");
    }

    /** The opinion an approval gets when the user writes none. */
    public static String getApproveMsgTip() {
        return text("同意。", "WFMultiLangConstants_25");
    }
}
