// Stand-in for the workflow engine: an activity a process instance has passed (store entity wf_hiactinst).
package kd.bos.workflow.engine.impl.persistence.entity.history;

public class HistoricActivityInstanceEntity {
    private Long id;
    private Long processDefinitionId;
    private String activityId;
    private String entityNumber;
    private String businessKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    /** The bill the activity handled. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
