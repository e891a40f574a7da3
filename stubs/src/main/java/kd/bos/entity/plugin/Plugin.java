// Stand-in for the host platform: a plug-in entry of a form's configuration, and whether script plug-ins
// may be registered and run. The script development platform is off unless the run file's config turns it
// on: "kingscript.register" lists the model types whose script plug-ins may be registered (comma string),
// "kingscript.run" = true lets scripts run and be edited.
package kd.bos.entity.plugin;

import java.util.Arrays;

import kd.bos.host.Store;

public class Plugin {
    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public static boolean enableRegisterKingScript(String modelType) {
        Object types = Store.config().get("kingscript.register");
        return types != null && Arrays.asList(types.toString().split(",")).contains(modelType);
    }

    public static boolean enableRunKingScript() {
        return Boolean.TRUE.equals(Store.config().get("kingscript.run"));
    }
}
