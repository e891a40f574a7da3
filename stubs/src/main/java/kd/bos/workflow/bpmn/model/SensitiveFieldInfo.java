// Stand-in for the workflow engine: whether the sensitive fields of a bill changed since the last approval, the
// names of the changed fields and the engine's params (changkey: the variable that carries the info on submit).
package kd.bos.workflow.bpmn.model;

public class SensitiveFieldInfo {
    private boolean isSensitiveChange;
    private String changeFieldNames;
    private java.util.Map<String, Object> params;

    public boolean getIsSensitiveChange() {
        return isSensitiveChange;
    }

    public void setIsSensitiveChange(boolean isSensitiveChange) {
        this.isSensitiveChange = isSensitiveChange;
    }

    public String getChangeFieldNames() {
        return changeFieldNames;
    }

    public void setChangeFieldNames(String changeFieldNames) {
        this.changeFieldNames = changeFieldNames;
    }

    public java.util.Map<String, Object> getParams() {
        return params;
    }

    public void setParams(java.util.Map<String, Object> params) {
        this.params = params;
    }
}
