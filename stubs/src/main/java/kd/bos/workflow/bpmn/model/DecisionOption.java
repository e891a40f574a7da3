// Stand-in for the workflow engine: a decision option of an audit node: its number, name, audit type (approve, reject,
// forceReject, terminate) and default opinion.
package kd.bos.workflow.bpmn.model;

public class DecisionOption {
    private String id;
    private String number;
    private String name;
    private String auditType;
    private boolean defaultDecision;
    /** The opinion the approval page fills in when the option is chosen. */
    private String auditText;

    public String getAuditText() {
        return auditText;
    }

    public void setAuditText(String auditText) {
        this.auditText = auditText;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }
}
