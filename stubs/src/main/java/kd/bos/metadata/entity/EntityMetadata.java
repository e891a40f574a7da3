// Stand-in for the host platform: the metadata of an entity: its root entity (the head, with its fields and
// entries) and all its items in one list.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final Entity rootEntity = new Entity();

    /** Every item of the entity: head fields, entries and their fields. */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Entity getRootEntity() {
        return rootEntity;
    }

    public String getId() {
        return rootEntity.getId();
    }

    public String getKey() {
        return rootEntity.getKey();
    }

    public LocaleString getName() {
        return rootEntity.getName();
    }

    /** The field with this id, or null. */
    public Field<?> getFieldById(String id) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && id != null && id.equals(item.getId())) {
                return (Field<?>) item;
            }
        }
        return null;
    }
}
