// Stand-in for the workflow engine: what a card shows of its bill: the values of the card's fields (by field) and
// the fields the user may not read.
package kd.bos.workflow.bizflow.graph.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BillCardData {
    private Map<String, Object> bill = new LinkedHashMap<>();
    private final Set<String> canNotReadFields = new LinkedHashSet<>();

    public Map<String, Object> getBill() {
        return bill;
    }

    public void setBill(Map<String, Object> bill) {
        this.bill = bill == null ? new LinkedHashMap<>() : bill;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void addCanNotReadFields(Collection<String> fields) {
        if (fields != null) {
            canNotReadFields.addAll(fields);
        }
    }
}
