// Stand-in for the workflow engine: what the engine tells a task page about the task it handles (filled by
// TaskService.setUpTaskHandleContext).
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.task.TaskInfo;

public class TaskHandleContext extends AgentTaskHandleContext {
    private TaskInfo task;
    private UserTask flowElement;
    private String type;
    private Boolean onlyView = Boolean.FALSE;
    private Boolean pcShow = Boolean.TRUE;
    private Boolean billExist = Boolean.FALSE;
    private Boolean delegate = Boolean.FALSE;
    private boolean fromHistory;
    private String formKey;
    private String mobileFormKey;
    private boolean showByURL;
    private Boolean taskExist = Boolean.TRUE;
    private String taskNotExistReason;
    private Map<String, Object> varaibles;
    private Boolean taskCoordinate = Boolean.FALSE;
    private Boolean forceRejectTask = Boolean.FALSE;
    private Boolean billView = Boolean.FALSE;

    public TaskInfo getTask() {
        return task;
    }

    public void setTask(TaskInfo task) {
        this.task = task;
    }

    /** The node of the task. */
    public UserTask getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(UserTask flowElement) {
        this.flowElement = flowElement;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(Boolean onlyView) {
        this.onlyView = onlyView;
    }

    public Boolean getPcShow() {
        return pcShow;
    }

    public void setPcShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    /** True when the current user handles the task for its owner. */
    public Boolean getDelegate() {
        return delegate;
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = delegate;
    }

    /** True when the task asked for was found among the handled ones. */
    public boolean isFromHistory() {
        return fromHistory;
    }

    public void setFromHistory(boolean fromHistory) {
        this.fromHistory = fromHistory;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }

    public boolean isShowByURL() {
        return showByURL;
    }

    public void setShowByURL(boolean showByURL) {
        this.showByURL = showByURL;
    }

    public Boolean getTaskExist() {
        return taskExist;
    }

    public void setTaskExist(Boolean taskExist) {
        this.taskExist = taskExist;
    }

    /** Why the task cannot be shown: taskNotExistReason_notExist, _checkRight or _userAccount. */
    public String getTaskNotExistReason() {
        return taskNotExistReason;
    }

    public void setTaskNotExistReason(String taskNotExistReason) {
        this.taskNotExistReason = taskNotExistReason;
    }

    /** The process variables the page asked for (procVariableNames). */
    public Map<String, Object> getVaraibles() {
        return varaibles;
    }

    public void setVaraibles(Map<String, Object> varaibles) {
        this.varaibles = varaibles;
    }

    /** True when the current user takes part in the task as a coordinator (加签). */
    public Boolean getTaskCoordinate() {
        return taskCoordinate;
    }

    public void setTaskCoordinate(Boolean taskCoordinate) {
        this.taskCoordinate = taskCoordinate;
    }

    /** True when a coordinator force-rejected the task, so it can only be viewed. */
    public Boolean getForceRejectTask() {
        return forceRejectTask;
    }

    public void setForceRejectTask(Boolean forceRejectTask) {
        this.forceRejectTask = forceRejectTask;
    }

    /** True when the page shows the task's bill only for viewing (the page was opened view-only). */
    public Boolean getBillView() {
        return billView;
    }

    public void setBillView(Boolean billView) {
        this.billView = billView;
    }
}
