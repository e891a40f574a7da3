// Host stand-in: the operations that a form's layout declares under "operations" (key -> class, and the
// stored parameter: "parameter" values, read through "parameterClass" when the operation has a parameter
// class). The host runs such an operation on the form's view with the form's entity and the parameter's
// map; stored parameters keep the properties that their getters mark SimplePropertyAttribute.
package kd.bos.host;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.OperationParameter;

public final class Operations {
    private Operations() {
    }

    /** The operation of the layout with that key, bound to the view, or null when the layout declares none. */
    public static FormOperate create(Layout layout, String key, IFormView view) throws ReflectiveOperationException {
        JSONObject declared = layout == null ? null : layout.operations.get(key);
        if (declared == null || declared.getString("class") == null) {
            return null;
        }
        FormOperate operate = (FormOperate) Class.forName(declared.getString("class")).getDeclaredConstructor().newInstance();
        operate.setOperateKey(key);
        operate.setView(view);
        operate.setEntityId(layout.entity);
        operate.setParameter(parameter(declared));
        return operate;
    }

    /** The map the operation reads: the parameter object's createEntityOperateParameter, or the stored values. */
    private static Map<String, Object> parameter(JSONObject declared) throws ReflectiveOperationException {
        JSONObject stored = declared.getJSONObject("parameter") == null ? new JSONObject() : declared.getJSONObject("parameter");
        if (declared.getString("parameterClass") == null) {
            return new LinkedHashMap<>(stored);
        }
        Class<?> type = Class.forName(declared.getString("parameterClass"));
        OperationParameter parameter = (OperationParameter) type.getDeclaredConstructor().newInstance();
        fill(parameter, type, stored);
        return parameter.createEntityOperateParameter(new EntityMetadata());
    }

    /** Runs the operation (its invokeOperation) as the host does; gives its result. */
    public static OperationResult invoke(FormOperate operate) throws ReflectiveOperationException {
        Method method = FormOperate.class.getDeclaredMethod("invokeOperation");
        method.setAccessible(true);
        return (OperationResult) method.invoke(operate);
    }

    /** The stored properties of the object, by name. */
    public static Map<String, Object> values(Object bean) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Method getter : bean.getClass().getMethods()) {
            String name = property(getter);
            if (name != null) {
                try {
                    values.put(name, getter.invoke(bean));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    /** Sets the stored properties of the type that the values name on the object. */
    public static void fill(Object bean, Class<?> type, Map<String, Object> values) {
        for (Method getter : type.getMethods()) {
            String name = property(getter);
            if (name == null || values == null || !values.containsKey(name)) {
                continue;
            }
            try {
                Method setter = type.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), getter.getReturnType());
                setter.invoke(bean, TypeUtils.castToJavaBean(values.get(name), getter.getReturnType()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String property(Method getter) {
        if (!getter.isAnnotationPresent(SimplePropertyAttribute.class) || getter.getParameterCount() != 0) {
            return null;
        }
        String name = getter.getName().startsWith("get") ? getter.getName().substring(3)
                : getter.getName().startsWith("is") ? getter.getName().substring(2) : null;
        return name == null || name.isEmpty() ? null : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
