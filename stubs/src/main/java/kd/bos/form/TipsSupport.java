// Stand-in for the host platform: a control that can show a tooltip form (base of custom controls).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.plugin.manager.IConditionEvent;
import kd.bos.form.control.Control;

public class TipsSupport extends Control {
    /** The control's configuration sent to the client: its key and type. */
    public Map<String, Object> createClientConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("id", getKey());
        config.put("type", getClass().getName());
        return config;
    }

    /** True when the class does not declare (override) the method with these parameter types itself. */
    protected boolean isNotOverride(Class<?> clazz, String methodName, IConditionEvent conditionEvent, Class<?>... parameterTypes) {
        try {
            clazz.getDeclaredMethod(methodName, parameterTypes);
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }
}
