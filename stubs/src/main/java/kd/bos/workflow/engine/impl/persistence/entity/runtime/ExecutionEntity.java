// Stand-in for the workflow engine: a running process instance or execution (store entity wf_execution).
// A sub-process instance names the execution that started it (superExecutionId) and its top-most
// instance (rootProcessInstanceId).
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public class ExecutionEntity implements Entity, kd.bos.workflow.engine.delegate.VariableScope {
    private Long id;
    private Long processDefinitionId;
    private Long processInstanceId;
    private Long superExecutionId;
    private Long rootProcessInstanceId;
    private Long schemeId;
    private String processType;
    private String currentActivityId;
    private String entityNumber;
    private String billNo;
    private String businessKey;
    private String name;
    private String entraBillName;
    private String suspensionState;

    @Override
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
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getSuperExecutionId() {
        return superExecutionId;
    }

    public void setSuperExecutionId(Long superExecutionId) {
        this.superExecutionId = superExecutionId;
    }

    public Long getRootProcessInstanceId() {
        return rootProcessInstanceId;
    }

    public void setRootProcessInstanceId(Long rootProcessInstanceId) {
        this.rootProcessInstanceId = rootProcessInstanceId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getCurrentActivityId() {
        return currentActivityId;
    }

    public void setCurrentActivityId(String currentActivityId) {
        this.currentActivityId = currentActivityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(String entraBillName) {
        this.entraBillName = entraBillName;
    }

    /** "1" active (also when the row has no state), "2" suspended. */
    public String getSuspensionState() {
        return suspensionState == null ? "1" : suspensionState;
    }

    public void setSuspensionState(String suspensionState) {
        this.suspensionState = suspensionState;
    }
}
