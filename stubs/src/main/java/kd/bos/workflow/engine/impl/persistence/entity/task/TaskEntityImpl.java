// Stand-in for the workflow engine: a task to handle (store entity wf_task).
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.task.Task;

public class TaskEntityImpl implements TaskEntity, Task {
    private Long id;
    private Long processInstanceId;
    private Long processDefinitionId;
    private Long executionId;
    private String entityNumber;
    private String businessKey;
    private Boolean active;
    private String processingPage;
    private String processingMobilePage;
    private LocaleString captionPC;
    private LocaleString entityName;
    private LocaleString startName;
    private String control;
    private String category;
    private String taskDefinitionKey;
    private String processType;
    private String handleState;
    private String billNo;
    private boolean bizTask;
    private LocaleString subject;
    private LocaleString captionMob;
    private LocaleString startNameFormat;
    private Long parentTaskId;
    private Long starterId;
    private String suspensionState;
    private String validateOperation;
    private Boolean display;
    private String formKey;
    private String source;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    @Override
    public String getProcessingMobilePage() {
        return processingMobilePage;
    }

    public void setProcessingMobilePage(String processingMobilePage) {
        this.processingMobilePage = processingMobilePage;
    }

    @Override
    public String getProcessingPage() {
        return processingPage;
    }

    public void setProcessingPage(String processingPage) {
        this.processingPage = processingPage;
    }

    @Override
    public ILocaleString getCaptionPC() {
        return captionPC;
    }

    public void setCaptionPC(LocaleString captionPC) {
        this.captionPC = captionPC;
    }

    @Override
    public ILocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(LocaleString entityName) {
        this.entityName = entityName;
    }

    @Override
    public ILocaleString getStartName() {
        return startName;
    }

    public void setStartName(LocaleString startName) {
        this.startName = startName;
    }

    @Override
    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        this.taskDefinitionKey = taskDefinitionKey;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    @Override
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public boolean isBizTask() {
        return bizTask;
    }

    public void setBizTask(Boolean bizTask) {
        this.bizTask = Boolean.TRUE.equals(bizTask);
    }

    public ILocaleString getSubject() {
        return subject;
    }

    public void setSubject(LocaleString subject) {
        this.subject = subject;
    }

    @Override
    public ILocaleString getCaptionMob() {
        return captionMob;
    }

    public void setCaptionMob(LocaleString captionMob) {
        this.captionMob = captionMob;
    }

    @Override
    public ILocaleString getStartNameFormat() {
        return startNameFormat;
    }

    public void setStartNameFormat(LocaleString startNameFormat) {
        this.startNameFormat = startNameFormat;
    }

    @Override
    public Long getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(Long parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    @Override
    public Long getStarterId() {
        return starterId;
    }

    public void setStarterId(Long starterId) {
        this.starterId = starterId;
    }

    @Override
    public String getSuspensionState() {
        return suspensionState;
    }

    public void setSuspensionState(String suspensionState) {
        this.suspensionState = suspensionState;
    }

    @Override
    public String getValidateOperation() {
        return validateOperation;
    }

    public void setValidateOperation(String validateOperation) {
        this.validateOperation = validateOperation;
    }

    @Override
    public boolean isDisplay() {
        return display == null || display;
    }

    public void setDisplay(Boolean display) {
        this.display = display;
    }

    @Override
    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
