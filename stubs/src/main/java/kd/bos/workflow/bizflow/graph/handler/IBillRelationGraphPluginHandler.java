// Stand-in for the workflow engine: a plug-in of the bill-relation graph page that the card handlers tell when the
// user selects or deselects a card (a stacked card shows several bills: billIds).
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

public interface IBillRelationGraphPluginHandler {
    void selectCard(Map<String, Object> params);

    void selectStackedCard(Map<String, Object> params);

    void deselectCard(Map<String, Object> params);

    void deselectStackedCard(Map<String, Object> params);
}
