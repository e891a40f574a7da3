// Stand-in for the workflow engine: whether the sensitive fields of a bill changed since the last approval.
package kd.bos.workflow.bpmn.model;

public class SensitiveFieldInfo {
    private boolean isSensitiveChange;

    public boolean getIsSensitiveChange() {
        return isSensitiveChange;
    }

    public void setIsSensitiveChange(boolean isSensitiveChange) {
        this.isSensitiveChange = isSensitiveChange;
    }
}
