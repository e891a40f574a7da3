// Stand-in for the host platform: the metadata of an entity: all its elements (fields and entries, getItems), and
// as a tree its head (getRootEntity: head fields and entries, each entry with its fields).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final MainEntity rootEntity = new MainEntity();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public MainEntity getRootEntity() {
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

    /** The element with this id, or null. */
    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The field with this id, or null. */
    public Field<?> getFieldById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof Field ? (Field<?>) item : null;
    }
}
