// Stand-in for the workflow engine: a cell of a bill-relation graph as the client draws it from JSON (its properties
// as a map): the root (layout, node cells and edges), a bill node (a card, or a stacked card of several bills) or an
// edge.
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BillRelationGraphCell extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** A cell of the type ("root", "bill", "stacked" or "edge"). */
    public BillRelationGraphCell(String id, String type) {
        put("id", id);
        put("type", type);
    }

    /** Sets a property of the cell; an absent value is left out. */
    public BillRelationGraphCell with(String property, Object value) {
        if (value != null) {
            put(property, value);
        }
        return this;
    }

    /** A node of the bill (billIds: the bills of a stacked card). */
    public static BillRelationGraphCell node(String id, BillRelation relation, List<String> billIds) {
        return new BillRelationGraphCell(id, billIds == null ? "bill" : "stacked").with("entityNumber", relation.getEntityNumber())
                .with("entityName", relation.getEntityName()).with("businessKey", relation.getBusinessKey()).with("billNo", relation.getBillNo())
                .with("status", relation.getStatus()).with("hasPermission", relation.isHasPermission())
                .with("hasCustomRelation", relation.isHasCustomRelation()).with("billIds", billIds).with("bill", relation.getCardData().getBill());
    }

    /** An edge between two nodes. */
    public static BillRelationGraphCell edge(String id, String source, String target) {
        return new BillRelationGraphCell(id, "edge").with("source", source).with("target", target);
    }

    /** Adds a node or edge to the root. */
    @SuppressWarnings("unchecked")
    public void addChild(BillRelationGraphCell child) {
        ((List<BillRelationGraphCell>) computeIfAbsent("children", k -> new ArrayList<BillRelationGraphCell>())).add(child);
    }
}
