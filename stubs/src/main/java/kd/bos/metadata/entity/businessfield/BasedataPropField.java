// Stand-in for the host platform: a property of a base-data field, shown beside it.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {
    private String refBaseFieldId;

    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }

    public void setRefBaseFieldId(String refBaseFieldId) {
        this.refBaseFieldId = refBaseFieldId;
    }
}
