package kd.bos.workflow.design.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;

/**
 * Helpers of the business-flow designer for the list properties of its cells, above all the start
 * items of the process node (startItems: {entitynumber, nodeid}, nodeid being the space-separated ids
 * of the cells of that bill that may start the flow).
 */
public class BizFlowPluginUtil {

    /** Stencils of the cells that stand for a bill and are listed in the process node's start items. */
    private static final Set<String> START_ITEM_CORRELATION_STENCILS = new HashSet<>(Arrays.asList("StartSignalEvent", "UserTask"));

    private BizFlowPluginUtil() {
    }

    /**
     * Whether cells of this stencil are listed in the start items of the process.
     */
    public static boolean isStartItemCorrelationStencil(String stencilId) {
        return START_ITEM_CORRELATION_STENCILS.contains(stencilId);
    }

    /**
     * The start item of the bill, or null when the list holds none.
     */
    public static Map<String, Object> getStartItemByEntityNumber(List<Map<String, Object>> startItems, String entityNumber) {
        for (Map<String, Object> item : startItems) {
            if (entityNumber != null && entityNumber.equals(item.get("entitynumber"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes the items whose idKey value equals idValue; gives whether one was removed.
     */
    public static boolean deleteListItem(List<Map<String, Object>> list, String idKey, String idValue) {
        return list.removeIf(item -> idValue != null && idValue.equals(item.get(idKey)));
    }

    /**
     * The list under the property of the cell, or null when the cell or the property is missing.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getListPropertyValue(GraphModel model, String nodeId, String property) {
        GraphCell cell = model.getGraphCell(nodeId);
        Object value = cell == null ? null : cell.getProperties().get(property);
        return value instanceof List ? (List<Map<String, Object>>) value : null;
    }
}
