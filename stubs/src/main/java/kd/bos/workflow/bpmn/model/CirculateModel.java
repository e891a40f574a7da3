// Stand-in for the workflow engine: the circulation setting of a user task.
package kd.bos.workflow.bpmn.model;

public class CirculateModel {
    private boolean circulateWhenMatch;

    public boolean isCirculateWhenMatch() {
        return circulateWhenMatch;
    }

    public void setCirculateWhenMatch(boolean circulateWhenMatch) {
        this.circulateWhenMatch = circulateWhenMatch;
    }
}
