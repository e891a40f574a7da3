// Stand-in for the host platform: a quantity field and its unit field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class QtyField extends EntityItem<Object> {
    private String unitFieldId;

    public String getUnitFieldId() {
        return unitFieldId;
    }

    public void setUnitFieldId(String unitFieldId) {
        this.unitFieldId = unitFieldId;
    }
}
