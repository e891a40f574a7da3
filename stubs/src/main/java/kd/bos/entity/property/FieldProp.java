// Stand-in for the host platform: the property of a field of a form (its name, display name and must-input flag).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;
    private boolean primaryKey;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
