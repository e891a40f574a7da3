// Stand-in for the workflow engine: the scenes of a bill summary.
package kd.bos.workflow.engine.impl.util;

public enum BillSummaryType {
    billRelationCardSummary, billRelationStackedCardSummary, flowchartSummary, mobileSummary, floatlayerSummary
}
