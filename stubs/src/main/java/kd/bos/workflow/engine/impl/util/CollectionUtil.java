// Stand-in for the workflow engine: collection helpers.
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isNotEmpty(Collection<?> values) {
        return values != null && !values.isEmpty();
    }
}
