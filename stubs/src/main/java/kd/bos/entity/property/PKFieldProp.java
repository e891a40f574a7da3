// Stand-in for the host platform: the primary-key property ("id") of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    public PKFieldProp(String name) {
        super(name, Long.class);
    }
}
