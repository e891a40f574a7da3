// Stand-in for the host platform: the type of a form's main data row.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String alias) {
        super(name, alias);
    }
}
