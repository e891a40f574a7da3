// Stand-in for the workflow engine: a Yunzhijia approval task node of a process model (an audit node whose
// votes are taken in Yunzhijia; businessModel "voteOnProportion" votes by proportion).
package kd.bos.workflow.bpmn.model;

public class YunzhijiaTask extends AuditTask {
    private boolean backToBackVote;
    private String businessModel;

    public boolean getBackToBackVote() {
        return backToBackVote;
    }

    public void setBackToBackVote(boolean backToBackVote) {
        this.backToBackVote = backToBackVote;
    }

    public String getBusinessModel() {
        return businessModel;
    }

    public void setBusinessModel(String businessModel) {
        this.businessModel = businessModel;
    }
}
