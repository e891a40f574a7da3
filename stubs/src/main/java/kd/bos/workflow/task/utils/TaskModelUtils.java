// Stand-in for the workflow engine: whether a task opens in a browser tab (the task's openByBrowserTab) and
// whether it comes from an outside system (its source, a wf_task or wf_hitaskinst row, is neither empty nor "wf").
package kd.bos.workflow.task.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.workflow.engine.task.TaskInfo;

public class TaskModelUtils {
    public static boolean isBizTaskOpenByBrowserTab(TaskInfo taskInfo) {
        DynamicObject row = Store.find("wf_task", taskInfo.getId());
        return row != null && row.getBoolean("openByBrowserTab");
    }

    public static boolean isOuterSystemTask(TaskInfo taskInfo) {
        DynamicObject row = Store.find("wf_task", taskInfo.getId());
        row = row != null ? row : Store.find("wf_hitaskinst", taskInfo.getId());
        String source = row == null ? null : row.getString("source");
        return source != null && !source.isEmpty() && !"wf".equals(source);
    }
}
