// Stand-in for the workflow engine: a bill addressed by its entity and business key.
package kd.bos.workflow.engine.impl.model;

public class BusinessModelImpl {
    private String entityNumber;
    private String businessKey;

    public BusinessModelImpl() {
    }

    public BusinessModelImpl(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
