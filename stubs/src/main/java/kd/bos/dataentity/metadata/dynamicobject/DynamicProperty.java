// Stand-in for the host platform: a property of a data row's type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private String alias;
    private final Class<?> propertyType;
    private LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty(String name) {
        this(name, Object.class);
    }

    /** A property whose values are of that Java type (String, Integer, BigDecimal, Date, Boolean, ...). */
    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The column of the property in its table. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** A shallow copy (same name, type and settings). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The property's value in the row. */
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    /** The display name the metadata gives, else the property's name. */
    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }
}
