// Stand-in for the workflow engine: links of tasks handled in an outside system (the task's formServiceLink).
package kd.bos.workflow.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.workflow.engine.task.TaskInfo;

public class TaskModelExternalService {
    public static TaskModelExternalService create() {
        return new TaskModelExternalService();
    }

    public String getFormServiceLink(TaskInfo taskInfo, boolean sso) {
        DynamicObject row = Store.find("wf_task", taskInfo.getId());
        // A task no longer open is read from its handled row.
        row = row != null ? row : Store.find("wf_hitaskinst", taskInfo.getId());
        return row == null ? null : row.getString("formServiceLink");
    }
}
