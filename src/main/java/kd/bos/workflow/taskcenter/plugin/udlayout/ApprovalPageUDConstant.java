package kd.bos.workflow.taskcenter.plugin.udlayout;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the user-designed approval pages.
 */
public class ApprovalPageUDConstant {

    private ApprovalPageUDConstant() {
    }

    /**
     * The tip when a coordinate reply failed, with the reason.
     */
    public static String coordinateFailedStr(String message) {
        return ResManager.loadKDString("协办处理失败，原因：", "ApprovalPageUDConstant_1", "bos-wf-formplugin") + message;
    }
}
