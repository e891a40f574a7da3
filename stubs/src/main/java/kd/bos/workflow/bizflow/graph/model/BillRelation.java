// Stand-in for the workflow engine: a bill in the bill-relation graph (a card) and the bills it leads to.
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;

public class BillRelation {
    private String businessKey;
    private String entityNumber;
    private String entityName;
    private String billNo;
    private String status;
    private String uniqueKey;
    private boolean hasCustomRelation;
    private boolean hasPermission = true;
    private final BillCardData cardData = new BillCardData();
    private final List<BillRelation> targets = new ArrayList<>();

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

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

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The bill's state on the graph ("complete" for a bill that is done). */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The key of the bill in the graph: entity and business key. */
    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String entityNumber, String businessKey) {
        this.uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
    }

    public boolean isHasCustomRelation() {
        return hasCustomRelation;
    }

    public void setHasCustomRelation(boolean hasCustomRelation) {
        this.hasCustomRelation = hasCustomRelation;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    /** What the card shows of the bill. */
    public BillCardData getCardData() {
        return cardData;
    }

    public List<BillRelation> getTargets() {
        return targets;
    }
}
