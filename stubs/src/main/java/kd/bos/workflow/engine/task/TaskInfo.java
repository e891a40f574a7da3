// Stand-in for the workflow engine: what the task centre reads of a task.
package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.ILocaleString;

public interface TaskInfo {
    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    Long getExecutionId();

    String getEntityNumber();

    String getBusinessKey();

    Boolean isActive();

    String getProcessingPage();

    String getProcessingMobilePage();

    ILocaleString getCaptionPC();

    ILocaleString getEntityName();

    ILocaleString getStartName();

    String getControl();

    String getCategory();

    String getTaskDefinitionKey();

    String getProcessType();

    String getHandleState();

    /** True for a business task of the message center (not a task of a workflow process). */
    boolean isBizTask();

    String getBillNo();

    ILocaleString getSubject();

    ILocaleString getCaptionMob();

    Long getParentTaskId();

    Long getStarterId();

    /** "1" active, "2" suspended (ManagementConstants). */
    String getSuspensionState();

    String getValidateOperation();

    /** The bill form the task shows. */
    String getFormKey();
}
