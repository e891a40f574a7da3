// Stand-in for the host platform: the control classes registered with the form engine, and the typed JSON of
// the platform's objects ({"_Type_": <simple class name>, ...}).
package kd.bos.form;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ControlTypes {
    private static final Set<Class<?>> TYPES = new LinkedHashSet<>();

    /** Registers the control class (once). */
    public static void register(Class<?> type) {
        TYPES.add(type);
    }

    /** The object that the typed JSON describes: its "_Type_" names a class of the platform's entity packages. */
    public static Object fromJsonStringToObj(String json) {
        JSONObject object = JSON.parseObject(json);
        String type = object.getString("_Type_");
        for (String pkg : new String[] {"kd.bos.entity.filter.", "kd.bos.entity.", "kd.bos.form."}) {
            try {
                return object.toJavaObject(Class.forName(pkg + type));
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        throw new IllegalArgumentException("unknown type " + type);
    }
}
