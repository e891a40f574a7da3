// Stand-in for the host platform: a quantity field and its unit field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class QtyField extends Field<Object> {
    private String unitFieldId;

    public String getUnitFieldId() {
        return unitFieldId;
    }

    public void setUnitFieldId(String unitFieldId) {
        this.unitFieldId = unitFieldId;
    }
}
