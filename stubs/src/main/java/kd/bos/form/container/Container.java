// Stand-in for the host platform: a control that holds other controls. Controls added or deleted at run time are
// recorded on the view (containerChanges: the container's key and the added control metadata or deleted keys).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.host.Record;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls (their metadata) at the end of the container on the client. */
    public void addControls(List<Map<String, Object>> controls) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("key", getKey());
        change.put("added", controls);
        Record.of(getView()).add("containerChanges", change);
    }

    /** Removes the controls with those keys from the container on the client. */
    public void deleteControls(String... keys) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("key", getKey());
        change.put("deleted", Arrays.asList(keys));
        Record.of(getView()).add("containerChanges", change);
    }
}
