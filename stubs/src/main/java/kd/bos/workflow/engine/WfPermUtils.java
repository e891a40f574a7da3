// Stand-in for the workflow engine: permission checks of tasks. The handler of a task to handle is one of its
// participants (wf_task participants, comma-joined user ids); of a handled task, its assignee (wf_hitaskinst
// assigneeId).
package kd.bos.workflow.engine;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class WfPermUtils {
    public static boolean isTaskAssignee(Long taskId, long userId) {
        DynamicObject task = Store.find("wf_task", taskId);
        if (task != null) {
            String participants = task.getString("participants");
            return participants != null && Arrays.asList(participants.split(",")).contains(String.valueOf(userId));
        }
        DynamicObject handled = Store.find("wf_hitaskinst", taskId);
        return handled != null && handled.getLong("assigneeId") == userId;
    }
}
