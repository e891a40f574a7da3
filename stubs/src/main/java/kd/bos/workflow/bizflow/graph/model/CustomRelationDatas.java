// Stand-in for the workflow engine: the custom relations of a bill: the related bills per relation type (by type id),
// the names of the types, and the entities that take part in enabled custom relations.
package kd.bos.workflow.bizflow.graph.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CustomRelationDatas {
    private final Map<Long, CustomRelationCardData> datasMap = new LinkedHashMap<>();
    private final Map<Long, String> typeMap = new LinkedHashMap<>();
    private final Set<String> customRelationEntities = new LinkedHashSet<>();

    public Map<Long, CustomRelationCardData> getDatasMap() {
        return datasMap;
    }

    public Map<Long, String> getTypeMap() {
        return typeMap;
    }

    public Set<String> getCustomRelationEntities() {
        return customRelationEntities;
    }
}
