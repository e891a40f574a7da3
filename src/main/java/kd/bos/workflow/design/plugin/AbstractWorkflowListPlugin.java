/*
 * Gives list plug-ins a logger and the engine's runtime and history services, both reached through
 * the workflow service from the service factory.
 */
package kd.bos.workflow.design.plugin;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the workflow list plug-ins: the list twin of AbstractWorkflowPlugin.
 */
public abstract class AbstractWorkflowListPlugin extends AbstractListPlugin {

    /**
     * getClass() names the logger after the concrete subclass, not this base.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Looked up on each call; no field keeps the service.
     */
    private WorkflowService getWorkflowService() {
        return (WorkflowService) ServiceFactory.getService(WorkflowService.class);
    }

    protected RuntimeService getRuntimeService() {
        return getWorkflowService().getRuntimeService();
    }

    protected HistoryService getHistoryService() {
        return getWorkflowService().getHistoryService();
    }
}
