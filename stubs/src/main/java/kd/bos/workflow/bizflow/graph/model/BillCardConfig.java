// Stand-in for the workflow engine: a line of a card template: the field, the text shown before its value and
// the aggregate function of a stacked card ("count", "sum").
package kd.bos.workflow.bizflow.graph.model;

public class BillCardConfig {
    private String field;
    private String showContent;
    private String aggregateFunction;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getShowContent() {
        return showContent;
    }

    public void setShowContent(String showContent) {
        this.showContent = showContent;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }
}
