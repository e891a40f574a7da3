// Stand-in for the workflow engine: the states of definitions, instances and tasks (suspension states).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public enum ManagementConstants {
    ACTIVE("1"), SUSPENDED("2");

    private final String stateCode;

    ManagementConstants(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateCode() {
        return stateCode;
    }
}
