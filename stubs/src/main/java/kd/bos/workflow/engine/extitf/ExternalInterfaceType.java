// Stand-in for the workflow engine: the kinds of external interface (a plug-in class, a script, an
// operation) and their display names.
package kd.bos.workflow.engine.extitf;

import java.util.HashMap;
import java.util.Map;

public class ExternalInterfaceType {
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("class", "插件");
        NAMES.put("script", "脚本");
        NAMES.put("operation", "操作");
    }

    /** The display name of the type; an unknown type is shown by its key. */
    public static String getTypeName(String type) {
        String name = NAMES.get(type);
        return name == null ? type : name;
    }
}
