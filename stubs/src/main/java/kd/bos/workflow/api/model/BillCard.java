// Stand-in for the workflow engine: a bill card that a caller hands to the bill-relation graph (as JSON): the bill
// and the cards of the bills it leads to.
package kd.bos.workflow.api.model;

import java.util.List;

public class BillCard {
    private String entityNumber;
    private String entityName;
    private String businessKey;
    private String billNo;
    private List<BillCard> targets;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<BillCard> getTargets() {
        return targets;
    }

    public void setTargets(List<BillCard> targets) {
        this.targets = targets;
    }
}
