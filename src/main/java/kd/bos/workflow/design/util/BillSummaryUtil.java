package kd.bos.workflow.design.util;

import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * Tests on the scene of a bill summary.
 */
public class BillSummaryUtil {

    /**
     * Whether the scene is the bill relation card. A null scene is not.
     */
    public static boolean isBillRelationCardSummary(String scene) {
        return BillSummaryType.billRelationCardSummary.name().equals(scene);
    }

    /**
     * Whether the scene is the stacked bill relation card. A null scene is not.
     */
    public static boolean isBillRelationStackedCardSummary(String scene) {
        return BillSummaryType.billRelationStackedCardSummary.name().equals(scene);
    }
}
