// Stand-in for the workflow engine: the stored form of an external interface. A value is JSON text
// {"type", "value"[, "microservice"][, "params"]}: the type, the plug-in class / script / operation, whether
// a plug-in runs as a micro-service, and the plug-in's parameters (an array). A plug-in class is created by
// its no-argument constructor; the public method that the caller names (execute for custom approval
// records), taking the call's arguments, gives the result. A class that cannot be found or run is an error
// of the engine (KDException).
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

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

    /** Runs the plug-in of the stored value (type "plugin" or "class") for the caller with the arguments. */
    public static Object executeExtItf(ExtItfCallerType caller, String value, Object[] args) {
        JSONObject itf = JSON.parseObject(value);
        if (!"plugin".equals(itf.getString("type")) && !"class".equals(itf.getString("type"))) {
            throw new KDException(new ErrorCode("wf.extItfType", "外部接口类型[%s]不支持。"), itf.getString("type"));
        }
        return runPlugin(itf.getString("value"), caller.getMethod(), args);
    }

    /** The approval records that the configured plug-in class gives for the bill (its method execute). */
    @SuppressWarnings("unchecked")
    public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String className, String businessKey) {
        return (List<IApprovalRecordGroup>) runPlugin(className, "execute", new Object[] {businessKey});
    }

    /** Creates the plug-in class and calls its public method of that name with the arguments. */
    private static Object runPlugin(String className, String methodName, Object[] args) {
        try {
            Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : plugin.getClass().getMethods()) {
                if (methodName.equals(method.getName()) && method.getParameterCount() == args.length) {
                    return method.invoke(plugin, args);
                }
            }
            throw new NoSuchMethodException(className + "." + methodName);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new KDException(e.getCause(), new ErrorCode("wf.extItfPlugin", "外部接口插件[%s]无法执行。"), className);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException(e, new ErrorCode("wf.extItfPlugin", "外部接口插件[%s]无法执行。"), className);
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

    /** Whether the bill passes the check of the stored interface (its plug-in's validate(bill)). */
    public static boolean invokeValidateExtItf(kd.bos.dataentity.entity.DynamicObject bill, String value) {
        return Boolean.TRUE.equals(executeExtItf(ExtItfCallerType.VALIDATE, value, new Object[] {bill}));
    }
}
