// Stand-in for the host platform: the control classes registered with the form engine.
package kd.bos.form;

import java.util.LinkedHashSet;
import java.util.Set;

public class ControlTypes {
    private static final Set<Class<?>> TYPES = new LinkedHashSet<>();

    /** Registers the control class (once). */
    public static void register(Class<?> type) {
        TYPES.add(type);
    }
}
