// Stand-in for the workflow engine: the config centre, taken from the run file's config.
package kd.bos.workflow.engine.msg;

import kd.bos.host.Store;

public class MessageServiceUtil {
    public static Object getConfigCenterProperty(String group, String key) {
        return Store.config().get(key);
    }
}
