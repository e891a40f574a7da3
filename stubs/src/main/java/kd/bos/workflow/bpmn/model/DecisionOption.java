// Stand-in for the workflow engine: a decision option of an audit node: its number, name, audit type (approve, reject,
// forceReject, terminate) and default opinion; a reject's scene (decisionScene: rejectToPreAuditNode,
// rejectToParentProcEditNode, rejectToParentProcPreNode, or none for the configured targets) and targets (rejectOptions).
package kd.bos.workflow.bpmn.model;

public class DecisionOption {
    private String id;
    private String number;
    private String name;
    private String auditType;
    private boolean defaultDecision;
    /** The opinion the approval page fills in when the option is chosen. */
    private String auditText;
    private String decisionScene;
    private java.util.List<SelectNodesModel> rejectOptions;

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

    public String getDecisionScene() {
        return decisionScene;
    }

    public void setDecisionScene(String decisionScene) {
        this.decisionScene = decisionScene;
    }

    /** The nodes a reject may go back to, as configured. */
    public java.util.List<SelectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(java.util.List<SelectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }

    /** True when the reject goes back to the parent process. */
    public boolean isRejectToParentProcessScene() {
        return "rejectToParentProcEditNode".equals(decisionScene) || "rejectToParentProcPreNode".equals(decisionScene);
    }

    /** The value of the option's property of that name (its bean getter), or null for an unknown one. */
    public Object getPropertyValue(String name) {
        try {
            for (java.beans.PropertyDescriptor property : java.beans.Introspector.getBeanInfo(DecisionOption.class).getPropertyDescriptors()) {
                if (property.getName().equals(name) && property.getReadMethod() != null) {
                    return property.getReadMethod().invoke(this);
                }
            }
            return null;
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }
}
