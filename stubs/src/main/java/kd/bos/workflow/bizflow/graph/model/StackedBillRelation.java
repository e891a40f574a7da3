// Stand-in for the workflow engine: several bills of one entity shown as one stacked card of the graph.
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

public class StackedBillRelation extends BillRelation {
    private final List<String> stackedBusKeys = new ArrayList<>();

    public void addStackedBusKey(String businessKey) {
        stackedBusKeys.add(businessKey);
    }

    public List<String> getStackedBusKeys() {
        return stackedBusKeys;
    }
}
