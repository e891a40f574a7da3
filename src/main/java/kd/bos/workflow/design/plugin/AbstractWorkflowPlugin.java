package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the workflow form plug-ins: a logger and the engine's services.
 */
public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {

    protected Log logger = LogFactory.getLog(getClass());

    private WorkflowService getWorkflowService() {
        return (WorkflowService) ServiceFactory.getService(WorkflowService.class);
    }

    protected TaskService getTaskService() {
        return getWorkflowService().getTaskService();
    }

    protected RepositoryService getRepositoryService() {
        return getWorkflowService().getRepositoryService();
    }

    protected RuntimeService getRuntimeService() {
        return getWorkflowService().getRuntimeService();
    }

    protected HistoryService getHistoryService() {
        return getWorkflowService().getHistoryService();
    }
}
