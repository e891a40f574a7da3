// Stand-in for the host platform: the main organisation property of an entity, with its business function.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainOrgProp extends DynamicProperty {
    private final String orgFunc;

    public MainOrgProp(String name, String orgFunc) {
        super(name);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
