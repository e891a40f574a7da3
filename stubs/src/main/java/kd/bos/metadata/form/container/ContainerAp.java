// Stand-in for the host platform: the metadata of a container built at run time: its items are the metadata
// of the controls it holds (each a property map).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ContainerAp<T> extends ControlAp<T> {
    private static final long serialVersionUID = 1L;

    public ContainerAp() {
        put("items", new ArrayList<Map<String, Object>>());
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getItems() {
        return (List<Map<String, Object>>) get("items");
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setWrap(Boolean wrap) {
        put("wrap", wrap);
    }
}
