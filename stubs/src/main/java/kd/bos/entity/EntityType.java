// Stand-in for the host platform: the type of an entity's rows (its main rows or an entry's rows).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String alias) {
        super(name, alias);
    }
}
