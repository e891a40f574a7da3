// Stand-in for the host platform: the type of a data row: its name, table alias and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private final String name;
    private final String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** The rows of the texts per language of the type's multi-language properties, once one is registered. */
    private DynamicCollectionProperty localeProperty;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /** The table of the type; null when the metadata names none. */
    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    public void registerSimpleProperty(DynamicProperty property) {
        properties.add(property);
    }

    /** The type of the rows of texts per language (one row per language), made with its collection property. */
    public DynamicObjectType getOrCreateLocaleType() {
        if (localeProperty == null) {
            localeProperty = new DynamicCollectionProperty("multilanguagetext", new DynamicObjectType(name + "_l", null));
            properties.add(localeProperty);
        }
        return localeProperty.getDynamicCollectionItemPropertyType();
    }

    public DynamicCollectionProperty getLocaleProperty() {
        return localeProperty;
    }

    /**
     * A copy whose property list is its own: properties added to the copy stay out of this type; the entries'
     * row types are copied too.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty property : properties) {
            copy.properties.add(property instanceof DynamicCollectionProperty ? (IDataEntityProperty) property.clone() : property);
        }
        copy.localeProperty = localeProperty == null ? null : (DynamicCollectionProperty) copy.getProperty(localeProperty.getName());
        return copy;
    }

    /** The type's name (the entity number), as the code compares it with entity numbers. */
    @Override
    public String toString() {
        return name;
    }
}
