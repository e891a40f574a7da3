// Stand-in for the host platform: the metadata of a card entry (one card per row of its entry), holding its view.
package kd.bos.metadata.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class CardEntryAp extends ControlAp<CardEntryAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private String entryId;
    private int shrink = 1;
    private int grow = 1;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "entryId", entryId);
        control.put("shrink", shrink);
        control.put("grow", grow);
        return withItems(control, items);
    }

    @Override
    public Control buildRuntimeControl() {
        return withItems(keyed(new CardEntry()), items);
    }

    static Map<String, Object> withItems(Map<String, Object> control, List<ControlAp<?>> items) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }

    static <C extends Container> C withItems(C container, List<ControlAp<?>> items) {
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
