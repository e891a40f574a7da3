// Stand-in for the workflow engine: a scheme of the advanced apps (adv-app schemes) that a node offers.
package kd.bos.workflow.bpmn.model;

public class AdvAppScheme {
    private String schemeNumber;

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }
}
