// Stand-in for the workflow engine: the condition that finds archived data (a field and its value).
package kd.bos.workflow.engine.msg;

public class ArchiveRouteIndexCondition {
    private final String field;
    private final Object value;

    public ArchiveRouteIndexCondition(String field, Object value) {
        this.field = field;
        this.value = value;
    }
}
