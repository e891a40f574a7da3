// Host stand-in: the listeners that plug-ins and controls register on a view, by event and control key.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public final class Listeners {
    private final Map<String, List<Object>> byEventAndKey = new LinkedHashMap<>();

    public static void add(IFormView view, String event, String key, Object listener) {
        List<Object> list = ((FormView) view).getListeners().byEventAndKey.computeIfAbsent(event + ":" + key.toLowerCase(), k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public List<Object> get(String event, String key) {
        List<Object> list = byEventAndKey.get(event + ":" + key.toLowerCase());
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
