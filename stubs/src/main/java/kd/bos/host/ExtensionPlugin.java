// Host stand-in: an extension plug-in of a form as a customer writes one, for run files that configure one
// ("extension": {"<custom event key>": {"<property>": value, ...}}): the launcher adds it after the form's
// plug-ins, and on a custom event of that key it sets the event's properties (e.g. cancel, verifyInformation),
// and for a property whose value is a map it adds the entries to the map the event holds (e.g. variables).
package kd.bos.host;

import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExtensionPlugin extends AbstractFormPlugin {
    private static JSONObject settings = new JSONObject();

    static void configure(JSONObject extension) {
        settings = extension == null ? new JSONObject() : extension;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void customEvent(CustomEventArgs e) {
        JSONObject properties = e.getKey() == null ? null : settings.getJSONObject(e.getKey());
        if (properties == null) {
            return;
        }
        try {
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                String name = Character.toUpperCase(property.getKey().charAt(0)) + property.getKey().substring(1);
                if (property.getValue() instanceof Map) {
                    ((Map<String, Object>) e.getClass().getMethod("get" + name).invoke(e)).putAll((Map<String, Object>) property.getValue());
                    continue;
                }
                for (Method method : e.getClass().getMethods()) {
                    if (method.getName().equals("set" + name) && method.getParameterCount() == 1) {
                        Object value = JSON.parseObject(JSON.toJSONString(property.getValue()), method.getGenericParameterTypes()[0]);
                        method.invoke(e, value);
                        break;
                    }
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
