// Stand-in for the workflow engine: the state of a delegation setting (store field status).
package kd.bos.workflow.engine.task.delegatesetting;

public enum DelegateStatusEnum {
    DISABLE("0"), ENABLE("1");

    private final String number;

    DelegateStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
