// Stand-in for the workflow engine: the stored form of an external interface. A value is JSON text
// {"type", "value"[, "microservice"][, "params"]}: the type, the plug-in class / script / operation, whether
// a plug-in runs as a micro-service, and the plug-in's parameters (an array). A plug-in (type "plugin" or
// "class") runs here in the process: its class is created and the caller's method is called on it.
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class ExternalInterfaceUtil {
    /** The stored value's parts as plain Java maps and lists. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> castJSONToMap(String value) {
        return (HashMap<String, Object>) plain(JSON.parseObject(value));
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k.toString(), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    /** True for the stored form of an interface: JSON {"type", "value"} with both given. */
    public static boolean isValidValue(String value) {
        if (value == null || !value.trim().startsWith("{")) {
            return false;
        }
        JSONObject itf = JSON.parseObject(value);
        return itf.getString("type") != null && !itf.getString("type").isEmpty() && itf.getString("value") != null && !itf.getString("value").isEmpty();
    }

    /** Runs the interface's plug-in for the caller with the arguments and gives its result. */
    public static Object executeExtItf(ExtItfCallerType caller, String value, Object[] args) {
        JSONObject itf = JSON.parseObject(value);
        if (!"plugin".equals(itf.getString("type")) && !"class".equals(itf.getString("type"))) {
            throw new IllegalArgumentException("external interface type " + itf.getString("type") + " cannot run for " + caller);
        }
        try {
            Object plugin = Class.forName(itf.getString("value")).getDeclaredConstructor().newInstance();
            for (java.lang.reflect.Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(caller.getMethod()) && method.getParameterCount() == args.length) {
                    return method.invoke(plugin, args);
                }
            }
            throw new IllegalArgumentException(itf.getString("value") + " has no " + caller.getMethod());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.toString(), e);
        }
    }

    public static String castObjectToJSON(Object value) {
        return JSON.toJSONString(value);
    }

    public static String getFormattedValue(String type, String value) {
        JSONObject result = new JSONObject(true);
        result.put("type", type);
        result.put("value", value);
        return result.toJSONString();
    }

    public static String getFormattedPluginValue(String type, Boolean microservice, String plugin) {
        JSONObject result = JSON.parseObject(getFormattedValue(type, plugin), Feature.OrderedField);
        result.put("microservice", Boolean.TRUE.equals(microservice));
        return result.toJSONString();
    }

    /** The plug-in value with its parameters (JSON text of an array). */
    public static String getFormattedPluginValueWithParams(String type, Boolean microservice, String plugin, String params) {
        JSONObject result = JSON.parseObject(getFormattedPluginValue(type, microservice, plugin), Feature.OrderedField);
        result.put("params", JSON.parseArray(params));
        return result.toJSONString();
    }
}
