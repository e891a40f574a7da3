// Stand-in for the host platform: an entity of a form's metadata (the bill head or an entry) and its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity extends EntityItem<Object> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    /** The fields and entries directly under the entity. */
    public List<EntityItem<?>> getItems() {
        return items;
    }
}
