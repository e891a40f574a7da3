// Stand-in for the workflow engine: whether a task opens in a browser tab (the task's openByBrowserTab).
package kd.bos.workflow.task.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.workflow.engine.task.TaskInfo;

public class TaskModelUtils {
    public static boolean isBizTaskOpenByBrowserTab(TaskInfo taskInfo) {
        DynamicObject row = Store.find("wf_task", taskInfo.getId());
        return row != null && row.getBoolean("openByBrowserTab");
    }
}
