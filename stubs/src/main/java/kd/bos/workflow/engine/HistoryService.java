// Stand-in for the workflow engine: finished instances and passed activities, read from the store
// (wf_hiprocinst; wf_hiactinst: id, processInstanceId, processDefinitionId, activityId, entityNumber, businessKey).
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class HistoryService {
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long procInstId) {
        return Store.toBean(Store.find("wf_hiprocinst", procInstId), HistoricProcessInstanceEntity.class);
    }

    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long procInstId) {
        QFilter[] filters = {new QFilter("processInstanceId", "=", procInstId)};
        return Store.toBeans(Store.query("wf_hiactinst", filters), HistoricActivityInstanceEntity.class);
    }

    /** The activity instance of the process instance, or null. */
    public HistoricActivityInstanceEntity getHistoricActivityByProcessInstanceIdAndActivityInstId(Long procInstId, Long activityInstId) {
        QFilter[] filters = {new QFilter("processInstanceId", "=", procInstId), new QFilter("id", "=", activityInstId)};
        List<HistoricActivityInstanceEntity> activities = Store.toBeans(Store.query("wf_hiactinst", filters), HistoricActivityInstanceEntity.class);
        return activities.isEmpty() ? null : activities.get(0);
    }

    /** The passes of the process instance through the node. */
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long procInstId, String activityId) {
        QFilter[] filters = {new QFilter("processInstanceId", "=", procInstId), new QFilter("activityId", "=", activityId)};
        return Store.toBeans(Store.query("wf_hiactinst", filters), HistoricActivityInstanceEntity.class);
    }
}
