package kd.bos.workflow.taskcenter.plugin.util;

/**
 * Images of the approval pages and chats, by the address the client loads them from.
 */
public enum PictureResourceEnum {

    /**
     * Withdraw button of the mobile approval page.
     */
    MOBILE_APPROVAL_WITHDRAW("/images/mobile/workflow/approval_withdraw.png"),

    /**
     * "More" button of the mobile approval page.
     */
    MOBILE_APPROVAL_MORE("/images/mobile/workflow/approval_more.png"),

    /**
     * Reminder button of the mobile approval page.
     */
    MOBILE_APPROVAL_REMIND("/images/mobile/workflow/approval_remind.png"),

    /**
     * Approve button of the mobile approval page.
     */
    MOBILE_APPROVAL_AGREE("/images/mobile/workflow/approval_agree.png"),

    /**
     * Reject button of the mobile approval page.
     */
    MOBILE_APPROVAL_AGREE_NOT("/images/mobile/workflow/approval_agree_not.png"),

    /**
     * Status stamp "pending" (simplified Chinese).
     */
    MOBILE_APPROVAL_PENDING_CN("/images/mobile/workflow/status_pending_cn.png"),

    /**
     * Status stamp "in approval" (simplified Chinese).
     */
    MOBILE_APPROVAL_PENDINGON_CN("/images/mobile/workflow/status_pendingon_cn.png"),

    /**
     * Status stamp "not passed" (simplified Chinese).
     */
    MOBILE_APPROVAL_NOT_PASS_CN("/images/mobile/workflow/status_notpass_cn.png"),

    /**
     * Status stamp "completed" (simplified Chinese).
     */
    MOBILE_APPROVAL_COMPLETE_CN("/images/mobile/workflow/status_complete_cn.png"),

    /**
     * Status stamp "pending" (traditional Chinese).
     */
    MOBILE_APPROVAL_PENDING_TW("/images/mobile/workflow/status_pending_tw.png"),

    /**
     * Status stamp "in approval" (traditional Chinese).
     */
    MOBILE_APPROVAL_PENDINGON_TW("/images/mobile/workflow/status_pendingon_tw.png"),

    /**
     * Status stamp "not passed" (traditional Chinese).
     */
    MOBILE_APPROVAL_NOT_PASS_TW("/images/mobile/workflow/status_notpass_tw.png"),

    /**
     * Status stamp "completed" (traditional Chinese).
     */
    MOBILE_APPROVAL_COMPLETE_TW("/images/mobile/workflow/status_complete_tw.png"),

    /**
     * Status stamp "unaudited" (English).
     */
    MOBILE_APPROVAL_UNAUDITED_EN("/images/mobile/workflow/status_unaudited_en.png"),

    /**
     * Status stamp "pending" (English).
     */
    MOBILE_APPROVAL_PENDING_US("/images/mobile/workflow/status_pending_us.png"),

    /**
     * Status stamp "not passed" (English).
     */
    MOBILE_APPROVAL_NOT_PASS_US("/images/mobile/workflow/status_notpass_us.png"),

    /**
     * Status stamp "completed" (English).
     */
    MOBILE_APPROVAL_COMPLETE_US("/images/mobile/workflow/status_complete_us.png"),

    /**
     * Items of the "More" menu of the mobile approval page.
     */
    MOBILE_GENERAL_FUNCTION("/images/mobile/workflow/general_function.png"),

    /**
     * Transfer button of the mobile approval page.
     */
    MOBILE_TRANSFER("/images/mobile/workflow/transfer.png"),

    /**
     * Coordinate button of the mobile approval page.
     */
    MOBILE_CO_ORGANIZE("/images/mobile/workflow/co_organize.png"),

    /**
     * Discussion button of the mobile approval page.
     */
    MOBILE_DISCUSS("/images/mobile/workflow/discuss.png"),

    /**
     * Discussion item of the mobile approval toolbar.
     */
    MOBILE_DISCUSS_BAR("/images/mobile/workflow/discuss_bar.png"),

    /**
     * Shown in place of a bill that no longer exists.
     */
    MOBILE_BILL_NOTEXIST("/images/mobile/workflow/bill_notexist.png"),

    /**
     * Picture of a next participant who has none of their own.
     */
    NOBODY("/images/mobile/workflow/nobody.png"),

    /**
     * Thumbnail of the card shared into a Yunzhijia discussion of an approval.
     */
    DISCUSS_YZJ_YDSP("/images/pc/workflow/discuss_yzj_ydsp.png");

    private final String value;

    PictureResourceEnum(String value) {
        this.value = value;
    }

    /**
     * The image address.
     */
    public String getValue() {
        return value;
    }
}
