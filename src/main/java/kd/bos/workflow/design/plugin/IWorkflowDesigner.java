package kd.bos.workflow.design.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.graph.model.GraphCell;

/**
 * A plug-in of a page that holds the designer control (kd.bos.workflow.component.WorkflowDesigner): the
 * control hands the client's requests and diagram edits to it. A page that only shows a diagram leaves the
 * edit callbacks as they are.
 */
public interface IWorkflowDesigner {

    /**
     * The data the client draws the diagram from.
     *
     * @param params the client's request (initClass names the plug-in that answers)
     * @return the diagram's data
     */
    Map<String, Object> getDesignerInitData(Map<String, Object> params);

    /**
     * The client has drawn the diagram.
     */
    default void afterLoadInitData(Map<String, Object> params) {
    }

    /**
     * The page goes on with another process instance (a sub or parent process of the one shown).
     */
    default void updateProcInstId(String procInstId, Map<String, Object> data) {
    }

    /**
     * A client event that the control does not handle itself.
     */
    default void handleCustomEvent(String type, Map<String, Object> param) {
    }

    /**
     * The user expanded the configure panel.
     */
    default void expandedConfigurePanel(Map<String, Object> param) {
    }

    /**
     * The user switched to another cell.
     */
    default void change(String type, String itemId, Map<String, Object> param) {
    }

    /**
     * The JSON of the cell, or of the whole model.
     */
    default String getModelJson(String itemId) {
        return null;
    }

    default void beforeRemoveCells(List<GraphCell> cells) {
    }

    default void afterRemoveCells(List<GraphCell> cells) {
    }

    default void afterDeleteCells(List<GraphCell> cells, List<GraphCell> selectedCells) {
    }

    default void afterInsertCells(GraphCell cell) {
    }

    default void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
    }

    default void connect(GraphCell edge, String sourceId, String targetId) {
    }

    default void afterSplitEdge(GraphCell edge, GraphCell newEdge) {
    }

    default void beforePasteCells(List<GraphCell> cells) {
    }

    default void afterPasteCells(List<GraphCell> cells) {
    }

    default void afterParentChanged(String parentId, Map<String, String> changed) {
    }
}
