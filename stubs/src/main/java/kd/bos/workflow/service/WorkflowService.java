// Stand-in for the workflow engine: hands out the engine's services, all reading the host stand-in's store.
package kd.bos.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;

public class WorkflowService implements IWorkflowService {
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

    /**
     * Builds the runtime form of a mobile bill summary: logged, and the form's metadata (a bos_formmeta row whose
     * id and number are the configuration's number, with its name, bill and configured field keys) is written anew.
     */
    @Override
    public void rebuildBillSummaryConfigRuntimeMeta(DynamicObject config) {
        String number = config.getString("number");
        Store.log("rebuildBillSummaryConfigRuntimeMeta", number);
        List<Object> fields = new ArrayList<>();
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            fields.add(row.get("fieldkey"));
        }
        DynamicObject bill = config.getDynamicObject("billtype");
        DynamicObject form = new DynamicObject();
        form.set("id", number);
        form.set("number", number);
        form.set("name", config.get("name"));
        form.set("billtype", bill == null ? null : bill.getPkValue());
        form.set("fields", fields);
        Store.save("bos_formmeta", form);
    }
}
