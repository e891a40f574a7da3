// Stand-in for the host platform: an entry of an entity's metadata, with its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryEntity extends EntityItem<Object> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
