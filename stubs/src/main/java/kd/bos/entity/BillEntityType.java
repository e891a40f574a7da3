// Stand-in for the host platform: the type of a bill's main data row (a bos_entityobject row of modeltype
// BillFormModel).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;

    public BillEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The name of the bill number field. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
