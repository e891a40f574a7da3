// Stand-in for the workflow engine: a card template (a bill-summary form) with its lines per entity.
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillCardTpl {
    private final Map<String, List<BillCardConfig>> configs = new LinkedHashMap<>();

    /** The lines of the template for the entity, or null when it has none for it. */
    public List<BillCardConfig> getBillCardConfigs(String entityNumber) {
        return configs.get(entityNumber);
    }

    public void addBillCardConfigs(String entityNumber, List<BillCardConfig> lines) {
        configs.computeIfAbsent(entityNumber, k -> new ArrayList<>()).addAll(lines);
    }
}
