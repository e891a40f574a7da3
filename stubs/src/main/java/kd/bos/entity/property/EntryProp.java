// Stand-in for the host platform: the property of an entry: its value is the entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
