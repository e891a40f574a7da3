// Stand-in for the host platform: a property of a base-data field (refDisplayProp of the row that the field refBaseFieldId
// references), shown beside it.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {
    private String refBaseFieldId;
    private String refDisplayProp;

    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }

    public void setRefBaseFieldId(String refBaseFieldId) {
        this.refBaseFieldId = refBaseFieldId;
    }

    /** The property of the referenced row that the field shows. */
    public String getRefDisplayProp() {
        return refDisplayProp;
    }

    public void setRefDisplayProp(String refDisplayProp) {
        this.refDisplayProp = refDisplayProp;
    }
}
