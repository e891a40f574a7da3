/*
 * Builds the custom relation detail panel of a bill relation graph card. For a selected entity
 * number and business key it loads related bills grouped by relation type and shows one
 * collapsible section of bill cards per type, or a no-data placeholder. Each type's
 * CustomRelationCardData, including its count of cards already rendered, is serialized into the
 * page cache under its type id. showMore resumes from that count and showAll opens lists for all
 * bills of the type. The cached type ids and the set of entities that have custom relations are
 * cached too, and beforeClosed removes all of these entries.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.CustomRelationCardData;
import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.model.BusinessModelImpl;

/**
 * Control keys, card and link panels, bill numbers, list display, metadata updates and the
 * repository service all come from the superclass chain. This class supplies the custom relation
 * data and the more/all link behaviour.
 */
public class BpmBillRelationGraphCustomRelationPlugin extends AbstractBpmBillRelationCardDetailPlugin {

    /**
     * Page-cache key for the JSON set of relation type ids whose data was cached, so beforeClosed
     * can remove each of those entries.
     */
    private static final String KEY_RELATIONTYPEIDS			= "relationtypeIds";
    /**
     * Page-cache key for the JSON set of entity numbers that have custom relations of their own;
     * showMore reads it back to flag new cards the same way as the first ones.
     */
    private static final String KEY_CUSTOMRELATIONENTITIES	= "customRelationEntityNumbers";

    /**
     * Reads the selected bill from the custom params entityNumber and businessKey and builds the
     * panel; if either is empty nothing is built. Any exception while loading is logged and turned
     * into an error notification.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter showParameter   = this.getView().getFormShowParameter();
        String selectedEntityNumber = (String)showParameter.getCustomParam("entityNumber");
        String selectedBusinessKey = (String)showParameter.getCustomParam("businessKey");
        if (WfUtils.isEmpty(selectedEntityNumber) || WfUtils.isEmpty(selectedBusinessKey)) {
            logger.debug("entityNumber or businessKey is null.");
            return;
        }
        try {
            initCustomRelationDatas(selectedEntityNumber, selectedBusinessKey);
        } catch (Exception exception) {
            logger.error(WfUtils.getExceptionStacktrace(exception));
            IFormView currentView = this.getView();
            IFormView parentView = currentView.getParentView();
            String message = ResManager.loadKDString("加载失败，请检查单据关系配置。", "BpmBillRelationGraphCustomRelationPlugin_1",  "bos-wf-formplugin", new Object[0]);
            // Inside a parent view the notification is raised on the parent, and sendFormAction
            // pushes the parent's pending actions to the client because the parent is not the view
            // answering this request; otherwise it is shown on this view.
            if (parentView != null) {
                parentView.showErrorNotification(message);
                currentView.sendFormAction(parentView);
            } else {
                currentView.showErrorNotification(message);
            }
        }
    }

    /**
     * Loads custom relation data for the selected bill and replaces the contents of "mainpanel"
     * with either the no-data panel or one collapsible section per relation type that has bills.
     */
    private void initCustomRelationDatas(String selectedEntityNumber, String selectedBusinessKey) {
        CustomRelationDatas customRelationDatas  = this.getRepositoryService().getCustomRelationDatas(selectedEntityNumber, selectedBusinessKey);
        Map<Long, CustomRelationCardData> datasMap = customRelationDatas.getDatasMap();
        if (datasMap == null || datasMap.isEmpty()) {
            this.updateMetadata("mainpanel", createNoDataPanel());
            return;
        }

        // The result counts as empty unless at least one relation type has bills, so a map holding
        // only empty types still gets the placeholder.
        boolean isEmpty = true;
        for (CustomRelationCardData data : datasMap.values()) {
            if (!data.getBillInfos().isEmpty()) {
                isEmpty = false;
                break;
            }
        }

        if (isEmpty) {
            this.updateMetadata("mainpanel", createNoDataPanel());
        } else {
            Map<Long, String> relationTypeNameMap = customRelationDatas.getTypeMap();
            Set<String> customRelationEntities = customRelationDatas.getCustomRelationEntities();
            int i = 0;
            // Only the first three bills of each type become cards now; the rest are loaded by
            // showMore.
            int initMaxSize = 3;
            Set<String> customRelationTypeIds = new HashSet<>(datasMap.size());
            AdvConAp[] advanceConPanels = new AdvConAp[datasMap.size()];
            for (Entry<Long, CustomRelationCardData> entry : datasMap.entrySet()) {
                Long relationTypeId = entry.getKey();
                CustomRelationCardData data = entry.getValue();
                List<BusinessModelImpl> billInfos = data.getBillInfos();
                if (billInfos.isEmpty()) {
                    logger.debug(String.format("%s datas is empty.", relationTypeId));
                    continue;
                }
                // String.valueOf turns a missing type name into the text "null" instead of
                // throwing.
                String relationTypeName = String.valueOf(relationTypeNameMap.get(relationTypeId));
                List<BillRelation> relations = getBillRelations(data, customRelationEntities, initMaxSize);
                // The count records how many cards have been rendered and is the index
                // getBillRelations starts from next time. The caption shows the total number of
                // bills, e.g. "name (12)" while only 3 cards appear.
                data.setCount(relations.size());
                AdvConAp advanceConPanel = createAdvConAp(String.format("%s (%s)", relationTypeName,
                    billInfos.size()), relations, true, data);
                advanceConPanels[i++] = advanceConPanel;

                String typeId = String.valueOf(relationTypeId);
                customRelationTypeIds.add(typeId);
                // Cached after setCount, so the stored JSON carries the rendered count that
                // showMore resumes from.
                this.getPageCache().put(typeId, JSON.toJSONString(data));
            }
            this.getPageCache().put(KEY_CUSTOMRELATIONENTITIES,
                SerializationUtils.toJsonString(customRelationEntities));
            this.getPageCache().put(KEY_RELATIONTYPEIDS, SerializationUtils.toJsonString(customRelationTypeIds));
            this.updateMetadata("mainpanel", advanceConPanels);
        }
    }

    /**
     * Builds a centered column layout with a 168x96 image above a grey 14px "No data" label; every
     * control gets its key from getControlKey.
     */
    private FlexPanelAp createNoDataPanel(){
        FlexPanelAp outPanel = new FlexPanelAp();
        outPanel.setKey(getControlKey(outPanel));
        outPanel.setWidth(new LocaleString("100%"));
        outPanel.setDirection("column");
        outPanel.setAlignItems("center");
        outPanel.setAlignContent("center");
        outPanel.setJustifyContent("center");

        FlexPanelAp innerPanel = new FlexPanelAp();
        innerPanel.setKey(getControlKey(innerPanel));
        innerPanel.setDirection("column");
        innerPanel.setAlignItems("center");
        innerPanel.setAlignContent("center");
        innerPanel.setGrow(0);
        innerPanel.setShrink(0);
        outPanel.getItems().add(innerPanel);

        ImageAp noDataImg = new ImageAp();
        noDataImg.setKey(getControlKey(noDataImg));
        noDataImg.setWidth(new LocaleString("168px"));
        noDataImg.setHeight(new LocaleString("96px"));
        noDataImg.setImageKey("/workflow/images/pc/other/lcfwy_customrelation_nodata_168_96.png");
        noDataImg.setShrink(0);
        noDataImg.setSectionMagnifier(false);
        noDataImg.setControlLoading(true);
        Style noDataImgStyle = new Style();
        Margin noDataImgMargin = new Margin();
        noDataImgMargin.setBottom("8px");
        noDataImgStyle.setMargin(noDataImgMargin);
        noDataImg.setStyle(noDataImgStyle);
        innerPanel.getItems().add(noDataImg);

        LabelAp noDataLabel = new LabelAp();
        noDataLabel.setKey(getControlKey(noDataLabel));
        noDataLabel.setName(new LocaleString(ResManager.loadKDString("暂无数据", "BpmBillRelationGraphCustomRelationPlugin_2", "bos-wf-formplugin", new Object[0])));
        noDataLabel.setFontSize(14);
        noDataLabel.setControlLoading(true);
        noDataLabel.setForeColor("#999999");
        innerPanel.getItems().add(noDataLabel);
        return outPanel;
    }

    /**
     * Builds cards for the bills at indices from data.getCount() up to, but excluding,
     * min(maxSize, total), so maxSize works as an end index, not a page size. Example with 12
     * bills and a starting count of 0: the first call (maxSize 3) yields indices 0-2; showMore
     * with count 3 and maxSize 10 yields 3-9; a later call with count 10 yields none. Bills are
     * grouped by entity so bill numbers and card contents are fetched once per entity.
     */
    private List<BillRelation> getBillRelations(CustomRelationCardData data, Set<String> customRelationEntities,
                                                int maxSize) {
        List<BusinessModelImpl> infos = data.getBillInfos();
        int size = Math.min(maxSize, infos.size());
        Map<String, List<BillRelation>> billCardMap = new HashMap<>(size);
        Map<String, List<String>> entityBillsMap = new HashMap<>(size);
        Map<String, String> entityNameMap = new HashMap<>(size);
        List<BillRelation> relations = new ArrayList<>(size);

        // 卡片数据：billCardMap，relations
        // sql数据：entityBillsMap
        // 单据实体名称：entityNameMap
        for (int i = data.getCount(); i < size; i++) {
            BusinessModelImpl info = infos.get(i);
            String entity = info.getEntityNumber();
            List<BillRelation> rels = billCardMap.get(entity);
            if (rels == null) {
                rels = new ArrayList<>();
                billCardMap.put(entity, rels);
            }
            List<String> ids = entityBillsMap.get(entity);
            if (ids == null) {
                ids = new ArrayList<>();
                entityBillsMap.put(entity, ids);
            }
            ids.add(info.getBusinessKey());

            // The display name is read from entity metadata only the first time an entity appears
            // in this call.
            String entityName = entityNameMap.get(entity);
            if (entityName == null) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
                entityName = String.valueOf(entityType.getDisplayName());
                entityNameMap.put(entity, entityName);
            }
            BillRelation relation = new BillRelation();
            relation.setBusinessKey(info.getBusinessKey());
            relation.setEntityNumber(entity);
            relation.setEntityName(entityName);
            relation.setUniqueKey(entity, info.getBusinessKey());
            // True when the bill's entity is in the set of entities that have custom relations of
            // their own.
            relation.setHasCustomRelation(customRelationEntities.contains(entity));
            relations.add(relation);
            rels.add(relation);
        }

        // Bill numbers are fetched by one getBillNoMap call per entity and merged, then looked up
        // by each relation's unique key built from entity and business key.
        Map<String, String> billNoMap = new HashMap<>(entityBillsMap.size());
        for (Entry<String, List<String>> e : entityBillsMap.entrySet()) {
            String entity = e.getKey();
            List<String> ids = e.getValue();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            billNoMap.putAll(getBillNoMap(entityType, ids));
        }

        // 单据内容数据
        Map<String, BillCardPlugin> pluginMap = BizFlowGraphUtil.getBillRelationCardPlugin(billCardMap.keySet());
        FormShowParameter parameter = getView().getFormShowParameter();
        String appId = parameter.getAppId();
        // The permission strategy comes from the custom param permStrategy and defaults to "all"
        // when absent.
        String permStrategy = (String)parameter.getCustomParam("permStrategy");
        if (permStrategy == null) {
            permStrategy = "all";
        }
        // Card contents come back keyed by the same unique key; the loop below expects an entry
        // for every relation it asks about.
        Map<String, CardBillInfo> billMap = BizFlowGraphUtil.getBillCardData(billCardMap, pluginMap, appId, permStrategy);

        for (BillRelation relation : relations) {
            String uniqueKey = relation.getUniqueKey();
            relation.setBillNo(billNoMap.get(uniqueKey));

            CardBillInfo billInfo = billMap.get(uniqueKey);
            relation.setHasPermission(billInfo.isHasPermission());

            // The card data object held by the relation is filled in place with the bill values
            // and the fields the user cannot read.
            BillCardData cardData = relation.getCardData();
            cardData.setBill(billInfo.getBill());
            cardData.addCanNotReadFields(billInfo.getCanNotReadFields());
        }

        return relations;
    }

    /**
     * Handles a "more" link: the relation type id is derived from the key and its cached data
     * supplies the start index. Cards are built for the bills below index 10, the clicked link is
     * replaced by those cards plus any links still needed, and the data is cached again with the
     * larger count. Returns without change when nothing is cached for the type.
     */
    @Override
    protected void showMore(String key) {
        String identification = getIdentification(key);
        CustomRelationCardData data = getRelationDataFromCache(identification);
        if (data == null) {
            logger.debug(String.format("showMore: CustomRelationCardData is null. %s", key));
            return;
        }
        String entities = this.getPageCache().get(KEY_CUSTOMRELATIONENTITIES);
        // An empty set is used when no entity set was cached, so no new card is flagged as having
        // custom relations.
        Set<String> customRelationEntities = new HashSet<>();
        if (WfUtils.isNotEmpty(entities)) {
            customRelationEntities = (Set<String>)SerializationUtils.fromJsonString(entities, Set.class);
        }
        List<BillRelation> relations = getBillRelations(data, customRelationEntities, 10);
        data.setCount(data.getCount() + relations.size());
        List<ControlAp<?>> children = getAdvConPanelChildren(relations, data);
        // "container-<typeId>" matches the child panel key set in createAdvConAp, which is where
        // the new cards go.
        Container panel = (Container)this.getControl(String.format("%s-%s", "container",
            data.getRelationTypeId()));
        panel.deleteControls(new String[] {key});
        panel.addControls(getCreatedControls(children.toArray(new ControlAp[0])));
        // The next showMore starts from the count saved here, so this write must follow setCount.
        this.getPageCache().put(identification, JSON.toJSONString(data));
    }

    /**
     * Opens lists for every bill of the relation type, not only those shown as cards. Business
     * keys are grouped by entity number and showBillList is called once per entity.
     */
    @Override
    protected void showAll(String key) {
        String identification = this.getIdentification(key);
        CustomRelationCardData data = getRelationDataFromCache(identification);
        if (data == null) {
            logger.debug(String.format("showAll: CustomRelationCardData is null. %s", key));
            return;
        }

        List<BusinessModelImpl> infos = data.getBillInfos();
        Map<String, List<String>> entityBillMap = new HashMap<>(infos.size());
        for (BusinessModelImpl info : infos) {
            String entityNumber = info.getEntityNumber();
            String businessKey = info.getBusinessKey();
            List<String> billIds = entityBillMap.get(entityNumber);
            if (billIds == null) {
                billIds = new ArrayList<>();
                entityBillMap.put(entityNumber, billIds);
            }
            billIds.add(businessKey);
        }

        for (Entry<String, List<String>> entry : entityBillMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<String> billIds = entry.getValue();
            this.showBillList(entityNumber, billIds);
        }
    }

    /**
     * Returns the cached data for a relation type id, or null when the id is empty or nothing is
     * cached. It is parsed with fastjson, the library that also wrote it.
     */
    private CustomRelationCardData getRelationDataFromCache(String relationTypeId) {
        if (WfUtils.isEmpty(relationTypeId)) {
            return null;
        }
        String datas = this.getPageCache().get(relationTypeId);
        if (WfUtils.isEmpty(datas)) {
            return null;
        }
        return JSON.parseObject(datas, CustomRelationCardData.class);
    }

    /**
     * Builds one collapsible, full-width section captioned with caption. It holds a lazily loaded,
     * wrapping row panel whose key "container-<relationTypeId>" lets showMore find it later.
     */
    private AdvConAp createAdvConAp(String caption, List<BillRelation> relations, boolean collapsible, CustomRelationCardData data){
        AdvConAp advConAp = new AdvConAp();
        Style style = new Style();
        Padding padding    = new Padding();
        padding.setLeft("0px");
        padding.setRight("0px");
        style.setPadding(padding);
        advConAp.setStyle(style);
        advConAp.setWidth(new LocaleString("100%"));
        advConAp.setKey(getControlKey(advConAp));
        advConAp.setName(new LocaleString(caption));
        advConAp.setCollapsible(collapsible);
        advConAp.setGrow(Integer.valueOf(0));
        AdvConChildPanelAp advConChildPanelAp = new AdvConChildPanelAp();
        advConChildPanelAp.setKey(String.format("%s-%s", "container", data.getRelationTypeId()));
        advConChildPanelAp.setGrow(Integer.valueOf(1));
        advConChildPanelAp.setWrap(Boolean.valueOf(true));
        Style advConChildPanelApStyle = new Style();
        Margin advConChildPanelApMargin = new Margin();
        advConChildPanelApMargin.setLeft("-20px");
        advConChildPanelApStyle.setMargin(advConChildPanelApMargin);
        advConChildPanelAp.setStyle(advConChildPanelApStyle);
        advConChildPanelAp.setDirection("row");

        advConChildPanelAp.setLazyLoad(true);
        advConAp.getItems().add(advConChildPanelAp);
        List<ControlAp<?>> children = getAdvConPanelChildren(relations, data);
        advConChildPanelAp.getItems().addAll(children);
        return advConAp;
    }

    /**
     * Returns the card panels for relations followed by the "more" and then the "all" link panel.
     * The data's showMoreLink and showAllLink decide which links appear, and both link panels
     * receive the relation type id.
     */
    private List<ControlAp<?>> getAdvConPanelChildren(List<BillRelation> relations, CustomRelationCardData data) {
        List<ControlAp<?>> items = new ArrayList<>(relations.size());
        for (BillRelation relation : relations) {
             // 单据卡片
            FlexPanelAp cardPanel = createCardPanel(relation);
            items.add(cardPanel);
        }
        String relationTypeId = String.valueOf(data.getRelationTypeId());
        // “显示更多”链接
        if (data.showMoreLink()) {
            FlexPanelAp linkPanel = createLinkPanel("more", relationTypeId);
            items.add(linkPanel);
        }
        // “显示所有”链接
        if (data.showAllLink()) {
            FlexPanelAp linkPanel = createLinkPanel("all", relationTypeId);
            items.add(linkPanel);
        }
        return items;
    }

    /**
     * Each per-type entry listed under KEY_RELATIONTYPEIDS is removed before the list itself,
     * since the list is the only record of which type ids were cached.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String relationTypeIds = this.getPageCache().get(KEY_RELATIONTYPEIDS);
        if (WfUtils.isNotEmpty(relationTypeIds)) {
            Set<String> typeIds = (Set<String>)SerializationUtils.fromJsonString(relationTypeIds, Set.class);
            for (String typeId : typeIds) {
                this.getPageCache().remove(typeId);
            }
        }
        this.getPageCache().remove(KEY_RELATIONTYPEIDS);
        this.getPageCache().remove(KEY_CUSTOMRELATIONENTITIES);
    }

}
