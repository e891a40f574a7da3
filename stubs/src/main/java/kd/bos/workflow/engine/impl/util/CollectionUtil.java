// Stand-in for the workflow engine: collection tests.
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> values) {
        return !isEmpty(values);
    }
}
