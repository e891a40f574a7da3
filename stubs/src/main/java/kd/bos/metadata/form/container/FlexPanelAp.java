// Stand-in for the host platform: the metadata of a flex panel built at run time (its key and its items, each
// the metadata of a control as a map); createControl gives what the client gets to draw it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlexPanelAp {
    private String key;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("items", items);
        return control;
    }
}
