// Stand-in for the workflow engine: the card data of one bill: whether the user may see it, the values of the
// card's fields and the fields the user may not read.
package kd.bos.workflow.bizflow.graph.model;

import java.util.Map;
import java.util.Set;

public class CardBillInfo {
    private final boolean hasPermission;
    private final Map<String, Object> bill;
    private final Set<String> canNotReadFields;

    public CardBillInfo(boolean hasPermission, Map<String, Object> bill, Set<String> canNotReadFields) {
        this.hasPermission = hasPermission;
        this.bill = bill;
        this.canNotReadFields = canNotReadFields;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public Map<String, Object> getBill() {
        return bill;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
