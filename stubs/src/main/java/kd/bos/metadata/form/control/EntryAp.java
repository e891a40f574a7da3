// Stand-in for the host platform: the metadata of an entry grid and its columns; the client gets the columns, the
// server an entry grid holding the columns' editors.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            columns.add(item.createControl());
        }
        control.put("columns", columns);
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = keyed(new EntryGrid());
        for (ControlAp<?> item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }
}
