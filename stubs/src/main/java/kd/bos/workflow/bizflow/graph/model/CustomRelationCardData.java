// Stand-in for the workflow engine: the bills related to a bill by one custom relation type, and how many of them
// the page shows so far (count). The page offers "more" until ten are shown, then "all" while some are not shown.
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.model.BusinessModelImpl;

public class CustomRelationCardData {
    /** The page shows more cards up to this many; beyond it the rest is offered as a list. */
    private static final int MORE_LIMIT = 10;

    private Long relationTypeId;
    private List<BusinessModelImpl> billInfos = new ArrayList<>();
    private int count;

    public Long getRelationTypeId() {
        return relationTypeId;
    }

    public void setRelationTypeId(Long relationTypeId) {
        this.relationTypeId = relationTypeId;
    }

    public List<BusinessModelImpl> getBillInfos() {
        return billInfos;
    }

    public void setBillInfos(List<BusinessModelImpl> billInfos) {
        this.billInfos = billInfos;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Whether a "more" link is offered: bills are left and fewer than ten are shown. */
    public boolean showMoreLink() {
        return count < billInfos.size() && count < MORE_LIMIT;
    }

    /** Whether an "all" link is offered: bills are left that "more" no longer shows. */
    public boolean showAllLink() {
        return count < billInfos.size() && !showMoreLink();
    }
}
