// Stand-in for the workflow engine: helpers of tasks. A task is suspended when its row or its instance's
// (wf_execution) says suspensionState 2; a user's information is the bos_user row, with its picture as avatar
// and its name as username.
package kd.bos.workflow.engine.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TaskUtils {
    public static boolean isTaskSuspended(Long taskId) {
        DynamicObject task = Store.find("wf_task", taskId);
        if (task == null) {
            return false;
        }
        DynamicObject instance = Store.find("wf_execution", task.get("processInstanceId"));
        return task.getInt("suspensionState") == 2 || instance != null && instance.getInt("suspensionState") == 2;
    }

    /** The user's values (id, name, ...), avatar (the picturefield) and username (the name), or null for an unknown user. */
    public static Map<String, Object> getUserInfo(Long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(user.getValues());
        info.put("avatar", user.getString("picturefield") == null ? "" : user.getString("picturefield"));
        info.put("username", user.get("name") instanceof Map ? kd.bos.dataentity.entity.LocaleString.fromMap((Map<String, String>) user.get("name")).getLocaleValue()
                : user.getString("name"));
        return info;
    }
}
