// Stand-in for the workflow engine: what builds the cards of an entity's bills: the lines of the entity's card
// template.
package kd.bos.workflow.bizflow.graph.model;

import java.util.List;

public class BillCardPlugin {
    private final String entityNumber;
    private final List<BillCardConfig> configs;

    public BillCardPlugin(String entityNumber, List<BillCardConfig> configs) {
        this.entityNumber = entityNumber;
        this.configs = configs;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<BillCardConfig> getConfigs() {
        return configs;
    }
}
