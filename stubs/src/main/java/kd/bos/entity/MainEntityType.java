// Stand-in for the host platform: the type of a form's main data row.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String mainOrg;
    private String dbRouteKey;
    private LocaleString displayName;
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
