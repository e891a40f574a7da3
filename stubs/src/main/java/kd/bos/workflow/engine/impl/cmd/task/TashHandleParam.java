// Stand-in for the workflow engine: what a task page asks the engine for when it opens (the task, or the
// activity, instance or bill it belongs to, how the page shows it, and further named params).
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

public class TashHandleParam {
    private Long taskId;
    private Long activityId;
    private String businessKey;
    private String type;
    private Boolean onlyView = Boolean.FALSE;
    private Boolean pcShow = Boolean.TRUE;
    private Boolean billExist;
    private final Map<String, Object> customParams = new HashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    /** toHandle, handled, applyed, dynApply, ... (the task centre's tab). */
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

    public Boolean getPCShow() {
        return pcShow;
    }

    public void setPCShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    /** True when the caller knows the bill exists; null lets the engine look. */
    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(String name, Object value) {
        customParams.put(name, value);
    }
}
