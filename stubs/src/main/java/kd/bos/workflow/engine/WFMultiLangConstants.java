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
}
