// Stand-in for the workflow engine: the jobs that a bill's own database holds (store entity wf_bizjob:
// businessKey, jobHandlerType, createDate, state); this stand-in has one store, so the route key picks
// nothing. A job is running until its state is "2" (done).
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

public class JobDAO {
    public List<JobEntity> findRunningAddressJobByBusinessKey(String businessKey, String dbRouteKey) {
        QFilter[] filters = {new QFilter("businessKey", "=", businessKey), new QFilter("state", "<>", "2")};
        return new java.util.ArrayList<>(Store.toBeans(Store.query("wf_bizjob", filters), JobEntityImpl.class));
    }
}
