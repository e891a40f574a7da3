// Stand-in for the host platform: the type of a base-data entity; its rows have a key, a number and a name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The key property "id". */
    public DynamicProperty getPrimaryKey() {
        return findProperty("id");
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }

    /** The declared property of that name, or a plain property that reads the row's value of that name. */
    public DynamicProperty findProperty(String name) {
        Object declared = getProperty(name);
        return declared instanceof DynamicProperty ? (DynamicProperty) declared : new DynamicProperty(name);
    }
}
