// Stand-in for the host platform: the type of a form's main data row.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String mainOrg;
    private String dbRouteKey;
    private LocaleString displayName;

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
}
