/*
 * Chainable holder for three strings: bill id, feature code and scene. Each starts null, is stored
 * unchecked, and each setter returns this.
 */
package kd.bos.workflow.taskcenter.plugin.entity;

public class YzjParam {
    // 云之家参数：单据id、featureCode、场景

    private String billId;
    private String featureCode;
    private String scene;

    public String getBillId() {
        return billId;
    }

    public YzjParam setBillId(String billId) {
        this.billId = billId;
        return this;
    }

    public String getFeatureCode() {
        return featureCode;
    }

    public YzjParam setFeatureCode(String featureCode) {
        this.featureCode = featureCode;
        return this;
    }

    public String getScene() {
        return scene;
    }

    public YzjParam setScene(String scene) {
        this.scene = scene;
        return this;
    }
}
