// Stand-in for the workflow engine: builds bill-relation graphs from the store.
// - BOTP relations: botp_billtracker rows (sentity, sbillid, tentity, tbillid, sentryid: the source entry row, when
//   the link comes from one) link a source bill to the bill pushed from it; the graph of a bill holds its direct
//   sources and targets, and with the other relations loaded the whole chain up and down.
// - A business-flow instance (wf_hiprocinst row): its bills are wf_billrelation rows (processInstanceId,
//   entityNumber, businessKey, source: the business key of the bill it came from), drawn as a process model.
// - Cards: the bill's number (bos_entityobject billno field, "billno" by default) and the lines of its entity's card
//   template (wf_mbillsummary_cfg rows: billtype, scene, summarytplnum, fields [{field, showContent,
//   aggregateFunction}]); a bill's card needs the permission item "view" on its entity unless the permission
//   strategy is "none"; the fields the user may not read come from the permission service.
// - A bill whose entity takes part in an enabled custom relation (bpm_billrelationmodel of a type other than botp
//   and dap) is marked as having custom relations.
// - Same-entity targets of a bill collapse into one stacked node from config workflow.billrelation.stackSize (3).
package kd.bos.workflow.bizflow.graph.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.workflow.bizflow.graph.model.BillCardConfig;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillCardTpl;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphCell;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillRelationParameter;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.exception.WFException;

public class BizFlowGraphUtil {
    private static final String CARD_SCENE = "billRelationCardSummary";

    public static String getUniqueKey(String entityNumber, String businessKey) {
        return entityNumber + "_" + businessKey;
    }

    public static int getBillRelationGraphStackSize() {
        Object size = Store.config().get("workflow.billrelation.stackSize");
        return size == null ? 3 : Integer.parseInt(size.toString());
    }

    /** An empty model of the type whose process has that id. */
    public static BpmnModel createBpmnModel(String modelType, String processId) {
        BpmnModel model = new BpmnModel();
        model.getMainProcess().setId(processId);
        model.getMainProcess().setProcessType(modelType);
        return model;
    }

    public static String getAppId(String entityNumber, String appId) {
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        DynamicObject entity = Store.find("bos_entityobject", entityNumber);
        return entity == null ? null : entity.getString("bizappid");
    }

    public static Class<?> getEntityPKType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey().getPropertyType();
    }

    public static boolean isLongType(Class<?> type) {
        return type == long.class || type == Long.class;
    }

    /** The card plug-in of each entity: the lines of its card template. */
    public static Map<String, BillCardPlugin> getBillRelationCardPlugin(Set<String> entityNumbers) {
        Map<String, BillCardPlugin> plugins = new LinkedHashMap<>();
        for (String entity : entityNumbers) {
            List<BillCardConfig> lines = new ArrayList<>();
            for (DynamicObject row : templates(entity)) {
                if (CARD_SCENE.equals(row.getString("scene"))) {
                    lines.addAll(lines(row));
                }
            }
            plugins.put(entity, new BillCardPlugin(entity, lines));
        }
        return plugins;
    }

    /** The card templates of the entities, by template (form) number. */
    public static Map<String, BillCardTpl> getBillCardDataFields(Set<String> entityNumbers) {
        Map<String, BillCardTpl> templates = new LinkedHashMap<>();
        for (String entity : entityNumbers) {
            for (DynamicObject row : templates(entity)) {
                templates.computeIfAbsent(row.getString("summarytplnum"), k -> new BillCardTpl()).addBillCardConfigs(entity, lines(row));
            }
        }
        return templates;
    }

    private static List<DynamicObject> templates(String entity) {
        return Store.query("wf_mbillsummary_cfg", new QFilter[] {new QFilter("billtype", "=", entity)});
    }

    private static List<BillCardConfig> lines(DynamicObject template) {
        Object fields = template.get("fields");
        List<BillCardConfig> lines = new ArrayList<>();
        if (fields instanceof Collection) {
            for (Object field : (Collection<?>) fields) {
                lines.add(com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(field), BillCardConfig.class));
            }
        }
        return lines;
    }

    /** The card data of each bill by its unique key: permission, the values of the card's lines, unreadable fields. */
    public static Map<String, CardBillInfo> getBillCardData(Map<String, List<BillRelation>> billCardMap, Map<String, BillCardPlugin> pluginMap,
            String appId, String permStrategy) {
        Map<String, CardBillInfo> cards = new LinkedHashMap<>();
        for (Map.Entry<String, List<BillRelation>> entry : billCardMap.entrySet()) {
            String entity = entry.getKey();
            String entityAppId = getAppId(entity, appId);
            boolean permitted = "none".equals(permStrategy) || Store.hasPerm(entityAppId, entity, "view");
            Set<String> canNotRead = new PermissionService().getFieldRulesSum(RequestContext.get().getCurrUserId(), entityAppId, entity)
                    .getCanNotReadFields();
            BillCardPlugin plugin = pluginMap.get(entity);
            for (BillRelation relation : entry.getValue()) {
                Map<String, Object> bill = new LinkedHashMap<>();
                DynamicObject row = Store.find(entity, relation.getBusinessKey());
                for (BillCardConfig line : plugin == null || row == null || !permitted ? new ArrayList<BillCardConfig>() : plugin.getConfigs()) {
                    bill.put(line.getField(), text(row.get(line.getField())));
                }
                cards.put(getUniqueKey(entity, relation.getBusinessKey()), new CardBillInfo(permitted, bill, canNotRead));
            }
        }
        return cards;
    }

    private static Object text(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLocaleString("name").getLocaleValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    /** The BOTP relation graph of the bill; null when the bill has no BOTP relation. */
    public static BillRelationGraphData createBillBOTPRelationModel(BillRelationParameter parameter) {
        String entity = parameter.getEntityNumber();
        String key = parameter.getRowData() != null ? String.valueOf(parameter.getRowData().getPrimaryKeyValue()) : parameter.getBusinessKey();
        Map<String, BillRelation> nodes = new LinkedHashMap<>();
        BillRelation start = relation(nodes, entity, key);
        List<Object> entryIds = parameter.getRowData() == null ? null : parameter.getRowData().getEntryPrimaryKeyValues();
        Set<BillRelation> linked = new LinkedHashSet<>();
        follow(nodes, start, true, parameter.isLoadOtherRelations(), entryIds, linked);
        follow(nodes, start, false, parameter.isLoadOtherRelations(), null, linked);
        if (linked.isEmpty()) {
            return null;
        }
        List<BillRelation> roots = new ArrayList<>();
        for (BillRelation node : nodes.values()) {
            if (!linked.contains(node)) {
                roots.add(node);
            }
        }
        return graph(roots, parameter.isHorizontal(), start.getUniqueKey(), parameter.getAppId(), parameter.getPermStrategy());
    }

    /** Adds the bills pushed from the bill (down) or those it was pushed from (up), transitively when asked. */
    private static void follow(Map<String, BillRelation> nodes, BillRelation bill, boolean down, boolean transitive, List<Object> entryIds,
            Set<BillRelation> linked) {
        QFilter filter = down ? new QFilter("sentity", "=", bill.getEntityNumber()).and(new QFilter("sbillid", "=", bill.getBusinessKey()))
                : new QFilter("tentity", "=", bill.getEntityNumber()).and(new QFilter("tbillid", "=", bill.getBusinessKey()));
        for (DynamicObject link : Store.query("botp_billtracker", new QFilter[] {filter})) {
            if (entryIds != null && !entryIds.isEmpty() && link.get("sentryid") != null
                    && !entryIds.stream().anyMatch(id -> String.valueOf(id).equals(link.getString("sentryid")))) {
                continue;
            }
            String entity = link.getString(down ? "tentity" : "sentity");
            String key = link.getString(down ? "tbillid" : "sbillid");
            boolean known = nodes.containsKey(getUniqueKey(entity, key));
            BillRelation other = relation(nodes, entity, key);
            BillRelation source = down ? bill : other;
            BillRelation target = down ? other : bill;
            if (!source.getTargets().contains(target)) {
                source.getTargets().add(target);
                linked.add(target);
            }
            if (transitive && !known) {
                follow(nodes, other, down, true, null, linked);
            }
        }
    }

    private static BillRelation relation(Map<String, BillRelation> nodes, String entity, String key) {
        return nodes.computeIfAbsent(getUniqueKey(entity, key), k -> {
            BillRelation relation = new BillRelation();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            DynamicObject row = Store.find(entity, key);
            relation.setEntityNumber(entity);
            relation.setEntityName(String.valueOf(type.getDisplayName()));
            relation.setBusinessKey(key);
            relation.setUniqueKey(entity, key);
            relation.setBillNo(row == null ? null : row.getString(type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "number"));
            return relation;
        });
    }

    /** The graph of bill cards that the caller built (a stacked card stands for several bills). */
    public static BillRelationGraphData createCustomBillRelationModel(List<BillRelation> relations, String entityNumber, String businessKey,
            String appId) {
        return graph(relations, null, getUniqueKey(entityNumber, businessKey), appId, "all");
    }

    /** The graph of the relations from the roots: one node per bill (stacked cards keep their bills), one edge per link. */
    private static BillRelationGraphData graph(List<BillRelation> roots, Boolean horizontal, String selected, String appId, String permStrategy) {
        BillRelationGraphData data = new BillRelationGraphData();
        BillRelationGraphCell root = new BillRelationGraphCell("root", "root");
        root.with("horizontal", horizontal);
        Map<BillRelation, String> ids = new IdentityHashMap<>();
        List<BillRelation> order = new ArrayList<>();
        List<BillRelationGraphCell> edges = new ArrayList<>();
        Map<String, List<BillRelation>> cards = new LinkedHashMap<>();
        for (BillRelation relation : roots) {
            visit(relation, ids, order, edges, cards);
        }
        Map<String, CardBillInfo> infos = getBillCardData(cards, getBillRelationCardPlugin(cards.keySet()), appId, permStrategy);
        Set<String> customEntities = new LinkedHashSet<>();
        QFilter[] custom = {new QFilter("enable", "=", true), new QFilter("relationtype", "not in", new String[] {"botp", "dap"})};
        for (DynamicObject model : Store.query("bpm_billrelationmodel", custom)) {
            customEntities.add(model.getString("srcbill"));
            customEntities.add(model.getString("targetbill"));
        }
        for (BillRelation relation : order) {
            String id = ids.get(relation);
            CardBillInfo info = infos.get(relation.getUniqueKey());
            List<String> billIds = null;
            if (relation instanceof StackedBillRelation) {
                billIds = ((StackedBillRelation) relation).getStackedBusKeys();
                data.getBusinessKeysMap().put(id, billIds);
            } else if (info != null) {
                relation.setHasCustomRelation(relation.isHasCustomRelation() || customEntities.contains(relation.getEntityNumber()));
                relation.setHasPermission(info.isHasPermission());
                relation.getCardData().setBill(info.getBill());
            }
            BillRelationGraphCell cell = BillRelationGraphCell.node(id, relation, billIds);
            cell.with("selected", selected.equals(relation.getUniqueKey()) ? Boolean.TRUE : null);
            root.addChild(cell);
        }
        edges.forEach(root::addChild);
        data.setGraphRoot(root);
        return data;
    }

    private static String visit(BillRelation relation, Map<BillRelation, String> ids, List<BillRelation> order,
            List<BillRelationGraphCell> edges, Map<String, List<BillRelation>> cards) {
        String id = ids.get(relation);
        if (id != null) {
            return id;
        }
        id = "n" + (ids.size() + 1);
        ids.put(relation, id);
        order.add(relation);
        if (!(relation instanceof StackedBillRelation)) {
            cards.computeIfAbsent(relation.getEntityNumber(), k -> new ArrayList<>()).add(relation);
        }
        for (BillRelation target : relation.getTargets()) {
            String targetId = visit(target, ids, order, edges, cards);
            edges.add(BillRelationGraphCell.edge("e" + (edges.size() + 1), id, targetId));
        }
        return id;
    }

    /**
     * The graph of the bills of a business-flow instance as a process model: one bill task per bill (id: its
     * unique key, name: entity and number) and a sequence flow from each bill to those that came from it; null when
     * the instance holds no bill.
     */
    public static BillRelationGraphData createBillRelationModel(Long procInstId, String entityNumber, String businessKey, String appId,
            boolean horizontal, String permStrategy) {
        if (Store.find("wf_hiprocinst", procInstId) == null) {
            throw new WFException(String.format("流程实例“%s”不存在。", procInstId));
        }
        List<DynamicObject> bills = Store.query("wf_billrelation", new QFilter[] {new QFilter("processInstanceId", "=", procInstId)});
        if (bills.isEmpty()) {
            return null;
        }
        BpmnModel model = createBpmnModel("BizFlow", "bill_circulaterelation");
        Map<String, String> nodeIds = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            BillRelation relation = relation(new LinkedHashMap<>(), bill.getString("entityNumber"), bill.getString("businessKey"));
            BillTask task = new BillTask();
            task.setId(relation.getUniqueKey());
            task.setName(relation.getEntityName() + " " + relation.getBillNo());
            model.getMainProcess().getFlowElements().add(task);
            nodeIds.put(relation.getBusinessKey(), task.getId());
        }
        for (DynamicObject bill : bills) {
            String source = bill.getString("source");
            if (source != null && nodeIds.containsKey(source)) {
                SequenceFlow flow = new SequenceFlow();
                flow.setId("flow_" + model.getMainProcess().getFlowElements().size());
                flow.setSourceRef(nodeIds.get(source));
                flow.setTargetRef(nodeIds.get(bill.getString("businessKey")));
                model.getMainProcess().getFlowElements().add(flow);
            }
        }
        BillRelationGraphData data = new BillRelationGraphData();
        data.setBpmnModel(model);
        return data;
    }
}
