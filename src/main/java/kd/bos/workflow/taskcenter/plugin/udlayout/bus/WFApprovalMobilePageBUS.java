package kd.bos.workflow.taskcenter.plugin.udlayout.bus;

import kd.bos.form.IPageCache;

/**
 * State of the mobile approval page kept in its page cache.
 */
public class WFApprovalMobilePageBUS {

    /**
     * Page-cache key of the flag whether the page shows the next nodes and their participants.
     */
    public static final String NEXTNODE_SHOW_STATUS = "WFApprovalMobilePageBUS::NEXTNODE_SHOW_STATUS";

    private WFApprovalMobilePageBUS() {
    }

    /**
     * Whether the page shows the next nodes and their participants; false until it is set.
     */
    public static boolean getShowStatus(IPageCache pageCache) {
        return Boolean.parseBoolean(pageCache.get(NEXTNODE_SHOW_STATUS));
    }
}
