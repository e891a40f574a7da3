// Stand-in for the workflow engine: why an instance is suspended.
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public enum SuspendType {
    MANUALSUSPEND("manualSuspend");

    private final String code;

    SuspendType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
