// Stand-in for the host platform: a hierarchical-class property; its type is held in another property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
