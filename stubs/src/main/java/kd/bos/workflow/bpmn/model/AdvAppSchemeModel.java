// Stand-in for the workflow engine: the advanced-app schemes of an audit node, on when the setting matches.
package kd.bos.workflow.bpmn.model;

public class AdvAppSchemeModel {
    private boolean advAppSchemeWhenMatch;
    private java.util.List<AdvAppScheme> advAppSchemes;

    public boolean isAdvAppSchemeWhenMatch() {
        return advAppSchemeWhenMatch;
    }

    public void setAdvAppSchemeWhenMatch(boolean advAppSchemeWhenMatch) {
        this.advAppSchemeWhenMatch = advAppSchemeWhenMatch;
    }

    public java.util.List<AdvAppScheme> getAdvAppSchemes() {
        return advAppSchemes;
    }

    public void setAdvAppSchemes(java.util.List<AdvAppScheme> advAppSchemes) {
        this.advAppSchemes = advAppSchemes;
    }
}
