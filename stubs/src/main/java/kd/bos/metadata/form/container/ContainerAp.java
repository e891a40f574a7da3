// Stand-in for the host platform: the metadata of a container: its items are the metadata of the controls it
// holds (each a property map); the client gets them drawn with it, the server's container holds their controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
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

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Object> children = new ArrayList<>();
        for (Map<String, Object> item : getItems()) {
            children.add(item instanceof ControlAp ? ((ControlAp<?>) item).createControl() : item);
        }
        control.put("items", children);
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container panel = keyed(new Container());
        for (Map<String, Object> item : getItems()) {
            if (item instanceof ControlAp) {
                panel.getItems().add(((ControlAp<?>) item).buildRuntimeControl());
            }
        }
        return panel;
    }
}
