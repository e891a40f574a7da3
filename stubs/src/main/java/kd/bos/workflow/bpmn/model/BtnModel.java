// Stand-in for the workflow engine: the buttons of an audit node: extension buttons, on when the setting matches.
package kd.bos.workflow.bpmn.model;

public class BtnModel {
    private boolean extendBtnsWhenMatch;
    private java.util.List<ExtendBtn> extendBtns;

    public boolean isExtendBtnsWhenMatch() {
        return extendBtnsWhenMatch;
    }

    public void setExtendBtnsWhenMatch(boolean extendBtnsWhenMatch) {
        this.extendBtnsWhenMatch = extendBtnsWhenMatch;
    }

    public java.util.List<ExtendBtn> getExtendBtns() {
        return extendBtns;
    }

    public void setExtendBtns(java.util.List<ExtendBtn> extendBtns) {
        this.extendBtns = extendBtns;
    }
}
