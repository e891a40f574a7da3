// Stand-in for the workflow engine: the setting of one bill field on the approval page (hidden or not).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class BillPageAttributeConfigEntity {
    private String fieldnumber;
    private boolean hide;

    public String getFieldnumber() {
        return fieldnumber;
    }

    public void setFieldnumber(String fieldnumber) {
        this.fieldnumber = fieldnumber;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
