package kd.bos.workflow.taskcenter.plugin.udlayout.bus;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.NextNodeVo;

/**
 * State of the tiled approval page kept in its page cache: whether the user asked to see the next
 * nodes and their persons, and the next nodes shown.
 */
public class WFApprovalPageUDTiFullBUS {

    /**
     * Page-cache key of the flag whether the page shows the next nodes and their persons.
     */
    public static final String NEXTNODE_SHOW_STATUS = "WFApprovalPageUDTiFullBUS::NEXTNODE_SHOW_STATUS";

    /**
     * Page-cache key of the next nodes shown (JSON list of {@link NextNodeVo}).
     */
    public static final String NEXTNODE_VOS = "WFApprovalPageUDTiFullBUS::NEXTNODE_VOS";

    private WFApprovalPageUDTiFullBUS() {
    }

    /**
     * Whether the page shows the next nodes and their persons; false until it is set.
     */
    public static boolean getShowStatus(IPageCache pageCache) {
        return Boolean.parseBoolean(pageCache.get(NEXTNODE_SHOW_STATUS));
    }

    public static void setShowStatus(IPageCache pageCache, boolean show) {
        pageCache.put(NEXTNODE_SHOW_STATUS, String.valueOf(show));
    }

    /**
     * Keeps the next nodes the page shows.
     */
    public static void setNextNodeVos(IPageCache pageCache, List<NextNodeVo> nextNodeVos) {
        pageCache.put(NEXTNODE_VOS, SerializationUtils.toJsonString(nextNodeVos));
    }
}
