// Stand-in for the workflow engine: an activity a process instance has passed (store entity wf_hiactinst).
package kd.bos.workflow.engine.impl.persistence.entity.history;

public class HistoricActivityInstanceEntity {
    private String activityId;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
