// Stand-in for the workflow engine: the states of a job, by the number stored in its state field.
package kd.bos.workflow.engine.impl.persistence.entity.job;

public enum JobStateEnum {
    CREATED("0"),
    ERRORED("3");

    private final String number;

    JobStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
