// Stand-in for the host platform: a hierarchical-class field and its type field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassField extends Field<Object> {
    private String typeFieldId;

    public String getTypeFieldId() {
        return typeFieldId;
    }

    public void setTypeFieldId(String typeFieldId) {
        this.typeFieldId = typeFieldId;
    }
}
