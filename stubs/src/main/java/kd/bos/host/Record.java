// Host stand-in: everything a plug-in did to a view, kept for the launcher to print.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public final class Record {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static Record of(IFormView view) {
        return ((FormView) view).getRecord();
    }

    @SuppressWarnings("unchecked")
    public void put(String section, String key, Object value) {
        ((Map<String, Object>) values.computeIfAbsent(section, k -> new LinkedHashMap<String, Object>())).put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void add(String section, Object value) {
        ((List<Object>) values.computeIfAbsent(section, k -> new ArrayList<Object>())).add(value);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
