// Stand-in for the host platform: the head of an entity's metadata: its head fields and its entries.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class MainEntity extends EntityItem<Object> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
