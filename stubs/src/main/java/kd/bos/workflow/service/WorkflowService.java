// Stand-in for the workflow engine: hands out the engine's services, all reading the host stand-in's store.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;

public class WorkflowService {
    private final TaskService taskService = new TaskService();
    private final RuntimeService runtimeService = new RuntimeService();
    private final RepositoryService repositoryService = new RepositoryService();
    private final HistoryService historyService = new HistoryService();
    private final ManagementService managementService = new ManagementService();

    public TaskService getTaskService() {
        return taskService;
    }

    public RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public HistoryService getHistoryService() {
        return historyService;
    }

    public ManagementService getManagementService() {
        return managementService;
    }
}
