// Stand-in for the host platform: the type of a sub-entry (the rows under an entry row) of an entity; its fields
// have it as their parent.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryType extends DynamicObjectType {
    public SubEntryType(String name) {
        super(name, null);
    }
}
