// Stand-in for the workflow engine: what a delegation covers: one process, one bill type, or all tasks.
package kd.bos.workflow.engine.task.delegatesetting;

public enum DelegateScopeEnum {
    PROCESS("1"), ENTRABILL("2"), ALLTASK("3");

    private final String number;

    DelegateScopeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The scope with that number, or null. */
    public static DelegateScopeEnum getDelegateScope(String number) {
        for (DelegateScopeEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
