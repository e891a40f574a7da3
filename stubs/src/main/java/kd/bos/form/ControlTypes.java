// Stand-in for the host platform: the registry of control types, so that layouts can name a custom control
// by its class name.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlTypes {
    private static final Map<String, Class<?>> TYPES = new LinkedHashMap<>();

    public static void register(Class<?> type) {
        TYPES.put(type.getName(), type);
    }
}
