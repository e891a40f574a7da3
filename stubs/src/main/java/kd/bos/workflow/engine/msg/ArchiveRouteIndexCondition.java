// Stand-in for the workflow engine: the index (field and value) by which archived data is found.
package kd.bos.workflow.engine.msg;

public class ArchiveRouteIndexCondition {
    private final String field;
    private final Object value;

    public ArchiveRouteIndexCondition(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
