// Stand-in for the host platform: finds properties of entity types.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityTypeUtil {
    /** The property of the type with that name; null when the type declares none. */
    public static IDataEntityProperty getDataEntityProperty(String name, DynamicObjectType type) {
        return type == null || name == null ? null : type.getProperty(name);
    }
}
