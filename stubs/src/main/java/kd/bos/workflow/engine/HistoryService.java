// Stand-in for the workflow engine: finished instances, read from the store (wf_hiprocinst).
package kd.bos.workflow.engine;

import kd.bos.host.Store;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class HistoryService {
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long procInstId) {
        return Store.toBean(Store.find("wf_hiprocinst", procInstId), HistoricProcessInstanceEntity.class);
    }
}
