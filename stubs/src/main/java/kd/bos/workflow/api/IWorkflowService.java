// Stand-in for the workflow engine: the workflow service as other services of the platform call it.
package kd.bos.workflow.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IWorkflowService {
    /** Builds the runtime form of a mobile bill summary from its configuration (a wf_mbillsummary_cfg record). */
    void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig);
}
