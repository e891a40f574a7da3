package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.FormShowParameter;
import kd.bos.workflow.engine.WfUtils;

/**
 * The flowchart of a business bill. A bill in a process shows the chart of its newest process
 * instance. For a bill not in a process, the tip tells why: a still running or failed addressing
 * job, or no matching process.
 */
public class BusinessViewFlowchart extends AbstractViewFlowchart {

    /**
     * Puts the bill's newest process instance into the client param "procInstId" and returns true.
     * Without an instance it keeps the message of the bill's addressing job as the tip and returns
     * false.
     */
    @Override
    protected boolean setClientParam(FormShowParameter parameter, String businessKey) {
        Long procInstId = wfService.getRuntimeService().getProcInstIdByBusKey(businessKey);
        if (WfUtils.isNotEmpty(procInstId)) {
            parameter.setClientParam("procInstId", String.valueOf(procInstId));
            return true;
        }
        String message = getMessageFromWFJob(businessKey);
        if (WfUtils.isEmpty(message)) {
            message = getMessageFromBizJob(entityName, businessKey);
        }
        setTip(message);
        return false;
    }
}
