// Stand-in for the workflow engine: flags of the current request that tell the message counters which
// to-do quantities the next task operation changes (e.g. "tohandle", "transfer").
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalVariables {
    private static final ThreadLocal<List<String>> VARIABLES = ThreadLocal.withInitial(ArrayList::new);

    /** Keeps the names for the current request; clear drops the ones kept before. */
    public static void putLocalVariables(boolean clear, String[] names) {
        if (clear) {
            VARIABLES.get().clear();
        }
        VARIABLES.get().addAll(Arrays.asList(names));
    }
}
