// Stand-in for the workflow engine: the operations service that collects usage indicators; each collected
// indicator goes into the store's log.
package kd.bos.workflow.devopos;

import kd.bos.host.Store;
import kd.bos.workflow.devopos.info.IndicatorInfo;

public class WorkflowDevopsService {
    public static WorkflowDevopsService create() {
        return new WorkflowDevopsService();
    }

    /** Counts one use of the indicator (name sic). */
    public void exceutionDataCollection(IndicatorInfo info) {
        Store.log("exceutionDataCollection", info.getType(), info.getName());
    }
}
