// Stand-in for the host platform: the type of a form's main data row.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;

public class MainEntityType extends EntityType {
    private String mainOrg;
    private String dbRouteKey;
    private LocaleString displayName;
    private final List<DynamicObjectType> entryTypes = new ArrayList<>();
    private Class<?> primaryKeyType = Long.class;

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The name of the main organisation property, or null when the entity has none. */
    public String getMainOrg() {
        return mainOrg;
    }

    /** The database route of the entity's data (bos_entityobject dbroute), or null for the default one. */
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The name of the entity that users see. */
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The entries and sub-entries of the entity, whose properties are their fields. */
    public List<DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /** The head fields by name: the primary key "id" first, then the fields of the metadata. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        PKFieldProp pk = new PKFieldProp("id");
        pk.setParent(this);
        fields.put(pk.getName(), pk);
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        return fields;
    }

    /** The head fields, then the fields of each entry and sub-entry, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        for (DynamicObjectType entry : entryTypes) {
            for (IDataEntityProperty property : entry.getProperties()) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** Adds a field whose parent is this type or one of its entries. */
    public void addField(DynamicObjectType parent, DynamicProperty property) {
        property.setParent(parent);
        parent.getProperties().add(property);
    }

    /** The type itself and the row types of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                EntityType entry = (EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
                entities.put(entry.getName(), entry);
            }
        }
        return entities;
    }

    /** The property of that name, or null. */
    @Override
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = super.getProperty(name);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    /** The primary key property "id" (long, or text for an entity whose metadata says so). */
    public DynamicProperty getPrimaryKey() {
        return new DynamicProperty("id", primaryKeyType);
    }

    public void setPrimaryKeyType(Class<?> primaryKeyType) {
        this.primaryKeyType = primaryKeyType;
    }
}
