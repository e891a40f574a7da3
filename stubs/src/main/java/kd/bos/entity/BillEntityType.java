// Stand-in for the host platform: the type of a bill's main data row (a bos_entityobject row of modeltype
// BillFormModel).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;

    public BillEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The field that holds the bill's number (bos_entityobject billno, by default "billno"). */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
