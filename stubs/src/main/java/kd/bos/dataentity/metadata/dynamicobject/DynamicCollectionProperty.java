// Stand-in for the host platform: a property whose value is a collection of rows of another type (an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** A copy with a copy of the row type, so that properties added to one stay out of the other. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicCollectionProperty copy = (DynamicCollectionProperty) super.clone();
        copy.itemType = (DynamicObjectType) itemType.clone();
        return copy;
    }
}
