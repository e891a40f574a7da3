// Stand-in for the workflow engine: a process instance in history (store entity wf_hiprocinst).
package kd.bos.workflow.engine.impl.persistence.entity.history;

public class HistoricProcessInstanceEntity {
    private Long id;
    private Long processDefinitionId;
    private Long processInstanceId;
    private Long schemeId;
    private Long superProcessInstanceId;
    private String entitynumber;
    private String billNo;
    private String businessKey;
    private java.util.Date endTime;
    private String deleteReason;
    private String processType;
    private Long testingPlanId;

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

    public Long getProcessInstanceId() {
        return processInstanceId == null ? id : processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    /** The instance that called this one as a sub-process; null for a main process. */
    public Long getSuperProcessInstanceId() {
        return superProcessInstanceId;
    }

    public void setSuperProcessInstanceId(Long superProcessInstanceId) {
        this.superProcessInstanceId = superProcessInstanceId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    /** When the instance ended; null while it runs. */
    public java.util.Date getEndTime() {
        return endTime;
    }

    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    public void setDeleteReason(String deleteReason) {
        this.deleteReason = deleteReason;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    /** The test plan that started the instance (automatic tests), or null. */
    public Long getTestingPlanId() {
        return testingPlanId;
    }

    public void setTestingPlanId(Long testingPlanId) {
        this.testingPlanId = testingPlanId;
    }
}
