// Stand-in for the workflow engine: configuration values, taken from the run file's config.
package kd.bos.workflow.engine;

import kd.bos.host.Store;

public class WfConfigurationUtil {
    public static boolean isEnableShowMutiLangLog() {
        return Boolean.TRUE.equals(Store.config().get("workflow.config.enableShowMutiLangLog"));
    }

    public static Object getConfigCenterVal(String key) {
        return Store.config().get(key);
    }
}
