// Stand-in for the host platform: a whole-number (long) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {
    public BigIntProp(String name) {
        super(name, Long.class);
    }
}
