// Stand-in for the host platform: the type of an entry (the rows of a grid) of an entity; its fields have it
// as their parent.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name, null);
    }
}
