// Stand-in for the host platform: the designer's server copy of a diagram, kept in step with the client's
// edits. Its JSON is {"childShapes": [cells]} (see GraphCell); an edit naming a cell the diagram does not
// hold fails.
package kd.bos.workflow.design.graph.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.exception.WFException;

public class GraphModel {
    private final String modelType;
    private final Map<String, GraphCell> cells = new LinkedHashMap<>();

    public GraphModel(String modelType, String modelJson) {
        this.modelType = modelType;
        JSONObject model = modelJson == null ? new JSONObject() : JSON.parseObject(modelJson);
        if (model.getJSONArray("childShapes") != null) {
            for (GraphCell cell : model.getJSONArray("childShapes").toJavaList(GraphCell.class)) {
                cells.put(cell.getResourceId(), cell);
            }
        }
    }

    public String getModelType() {
        return modelType;
    }

    public GraphCell getGraphCell(String id) {
        return cells.get(id);
    }

    private GraphCell existing(String id) {
        GraphCell cell = cells.get(id);
        if (cell == null) {
            throw new WFException(String.format("图形中不存在节点%s", id));
        }
        return cell;
    }

    public void addCell(GraphCell cell) {
        cells.put(cell.getResourceId(), cell);
    }

    /** Removes the cells and the edges that lead to or from them. */
    public void removeCells(List<GraphCell> removed) {
        List<String> ids = new ArrayList<>();
        for (GraphCell cell : removed) {
            existing(cell.getResourceId());
            ids.add(cell.getResourceId());
        }
        cells.keySet().removeAll(ids);
        cells.values().removeIf(cell -> ids.contains(cell.getSource()) || ids.contains(cell.getTarget()));
    }

    /**
     * Draws the edge from the source to the target, adding the target when the diagram does not hold it
     * yet; gives "add" for a new target, else "connect".
     */
    public String connectAddCell(GraphCell edge, String sourceId, GraphCell target) {
        existing(sourceId);
        String type = cells.containsKey(target.getResourceId()) ? "connect" : "add";
        cells.putIfAbsent(target.getResourceId(), target);
        connect(edge, sourceId, target.getResourceId());
        return type;
    }

    public void connect(GraphCell edge, String sourceId, String targetId) {
        existing(sourceId);
        existing(targetId);
        edge.setSource(sourceId);
        edge.setTarget(targetId);
        cells.put(edge.getResourceId(), edge);
    }

    /** An edge split by a new node: the edge now ends at the node and the new edge leads on from it. */
    public void splitEdge(GraphCell edge, GraphCell newEdge) {
        existing(edge.getResourceId());
        existing(edge.getTarget());
        existing(newEdge.getTarget());
        cells.put(edge.getResourceId(), edge);
        cells.put(newEdge.getResourceId(), newEdge);
    }

    /** The changed cells (their ids are the keys) moved into the parent (none for the diagram itself). */
    public void parentChanged(String parentId, Map<String, String> changed) {
        if (parentId != null && !parentId.isEmpty()) {
            existing(parentId);
        }
        for (String id : changed.keySet()) {
            existing(id).setParent(parentId);
        }
    }

    /** Sets a property of the cell (of that stencil type; the client names both). */
    public void setProperty(String cellId, String stencilId, String property, Object value) {
        existing(cellId).getProperties().put(property, value);
    }

    public String toJson() {
        JSONObject model = new JSONObject(true);
        model.put("childShapes", new ArrayList<>(cells.values()));
        return model.toJSONString();
    }
}
