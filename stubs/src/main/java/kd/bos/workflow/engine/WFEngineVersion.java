// Stand-in for the workflow engine: the engine version written into new models (config
// workflow.engine.version, by default "1.0").
package kd.bos.workflow.engine;

import kd.bos.host.Store;

public class WFEngineVersion {
    public static String getVersion() {
        Object version = Store.config().get("workflow.engine.version");
        return version == null ? "1.0" : version.toString();
    }
}
