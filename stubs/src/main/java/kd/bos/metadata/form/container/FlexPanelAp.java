// Stand-in for the host platform: the metadata of a flex panel built at run time (its key and its items: control
// metadata, or the metadata of a control given as a map); createControl gives what the client gets to draw it,
// buildRuntimeControl the server's panel with the controls of its items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    private final List<Object> items = new ArrayList<>();

    public List<Object> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Object> children = new ArrayList<>();
        for (Object item : items) {
            children.add(item instanceof ControlAp ? ((ControlAp<?>) item).createControl() : item);
        }
        control.put("items", children);
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container panel = keyed(new Container());
        for (Object item : items) {
            if (item instanceof ControlAp) {
                panel.getItems().add(((ControlAp<?>) item).buildRuntimeControl());
            }
        }
        return panel;
    }
}
