// Stand-in for the host platform: a base-data property: its value is a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private LongProp refIdProp;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The entity whose rows the property holds. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The property that holds the key of the referenced row (by default "<name>_id"). */
    public LongProp getRefIdProp() {
        if (refIdProp == null) {
            refIdProp = new LongProp();
            refIdProp.setName(getName() + "_id");
        }
        return refIdProp;
    }

    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }
}
