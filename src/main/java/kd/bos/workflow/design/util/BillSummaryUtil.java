package kd.bos.workflow.design.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * Tests on the scene of a bill summary, and on the template form it is built on.
 */
public class BillSummaryUtil {

    /** Id of the bill-relation card template form. */
    private static final String CARD_TPL_ID = "1M=9GUOBIYOA";

    /** Id of the stacked bill-relation card template form. */
    private static final String STACKED_CARD_TPL_ID = "1WU107IES6MG";

    private static final String BOS_FORMMETA = "bos_formmeta";

    private static final String INHERITPATH = "inheritpath";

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

    /**
     * Whether the form metadata (a bos_formmeta row with its id and inheritpath) is the bill relation card
     * template or inherits from it. A null row is not.
     */
    public static boolean isBillRelationCardSummary(DynamicObject formMeta) {
        return isOrInherits(formMeta, CARD_TPL_ID);
    }

    /**
     * Whether the form metadata (a bos_formmeta row with its id and inheritpath) is the stacked bill relation
     * card template or inherits from it. A null row is not.
     */
    public static boolean isBillRelationStackedCardSummary(DynamicObject formMeta) {
        return isOrInherits(formMeta, STACKED_CARD_TPL_ID);
    }

    /**
     * Whether the form with this number is, or inherits, the bill relation card template. A null number, or
     * one no form has, is not.
     */
    public static boolean isBillRelationCardSummaryForm(Object formNumber) {
        return isBillRelationCardSummary(loadFormMeta(formNumber));
    }

    /**
     * Whether the form with this number is, or inherits, the stacked bill relation card template. A null
     * number, or one no form has, is not.
     */
    public static boolean isBillRelationStackedCardSummaryForm(Object formNumber) {
        return isBillRelationStackedCardSummary(loadFormMeta(formNumber));
    }

    /**
     * The form's id equals the template id, or its inheritpath (the ids of the forms it inherits, joined)
     * holds it.
     */
    private static boolean isOrInherits(DynamicObject formMeta, String templateId) {
        if (formMeta == null) {
            return false;
        }
        String inheritPath = formMeta.getString(INHERITPATH);
        return templateId.equals(formMeta.getString("id")) || (inheritPath != null && inheritPath.contains(templateId));
    }

    /**
     * The bos_formmeta row (id and inheritpath) of the form with this number, or null.
     */
    private static DynamicObject loadFormMeta(Object formNumber) {
        if (formNumber == null || formNumber.toString().trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(BOS_FORMMETA, "id," + INHERITPATH,
                new QFilter[] {new QFilter("number", "=", formNumber.toString())});
    }
}
