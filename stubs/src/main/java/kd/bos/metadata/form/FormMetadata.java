// Stand-in for the host platform: the metadata of a form: one field control (FieldAp) per field of its entity, by
// the field's id, with the field's display settings (noDisplayScaleZero, displayFormatString).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
    private final Map<String, ControlAp<?>> items = new LinkedHashMap<>();
    private EntityMetadata entityMetadata;

    /** The control with this id, or null. */
    public ControlAp<?> getItem(String id) {
        return id == null ? null : items.get(id);
    }

    public void addItem(ControlAp<?> item) {
        items.put(item.getId(), item);
    }

    /** The entity whose data the form shows. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
