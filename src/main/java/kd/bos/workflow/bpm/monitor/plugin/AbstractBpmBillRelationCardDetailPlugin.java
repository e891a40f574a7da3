package kd.bos.workflow.bpm.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.ContainerAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * Base of the card-detail pages of the bill-relation graph (the custom relations of a bill, the bills of a stacked
 * card). Their content is built at run time: bill cards, three-line content panels and the links "more" and "all"
 * that go into a container of the page. The keys of the controls built here are kept in the page cache, so that
 * later requests find the containers and hear the clicks on the links, which reach showMore or showAll.
 */
public abstract class AbstractBpmBillRelationCardDetailPlugin extends AbstractWorkflowPlugin {

    private static final String KEY_CONTROLSEQ = "cardDetailControlSeq";
    private static final String KEY_CONTAINERS = "cardDetailContainers";
    private static final String KEY_LINKS = "cardDetailLinks";
    private static final String LINK_MORE = "more";
    private static final String LINK_ALL = "all";
    private static final String LINK_MARK = "link-";
    private static final String MASK = "******";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(getCachedKeys(KEY_LINKS).toArray(new String[0]));
    }

    /**
     * Supplies the containers and links built at run time, which the form's layout does not hold.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        Control control = null;
        if (getCachedKeys(KEY_CONTAINERS).contains(key)) {
            control = new Container();
        } else if (getCachedKeys(KEY_LINKS).contains(key)) {
            control = new Control();
        }
        if (control != null) {
            control.setKey(key);
            control.setView(getView());
            e.setControl(control);
        }
    }

    /**
     * A click on a link built by createLinkPanel reaches showMore or showAll with the link's key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (!getCachedKeys(KEY_LINKS).contains(key)) {
            return;
        }
        if (key.startsWith(LINK_MORE + LINK_MARK)) {
            showMore(key);
        } else if (key.startsWith(LINK_ALL + LINK_MARK)) {
            showAll(key);
        }
    }

    /**
     * Replaces the children of the container with the controls; empty slots are skipped.
     */
    protected void updateMetadata(String containerKey, ControlAp<?>... aps) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("key", containerKey);
        metadata.put("items", getCreatedControls(aps));
        getView().updateControlMetadata(containerKey, metadata);
    }

    /**
     * The client metadata of the controls (empty slots skipped); their containers and links are registered for
     * later requests.
     */
    @SuppressWarnings("unchecked")
    protected <R> R getCreatedControls(ControlAp<?>[] aps) {
        List<Map<String, Object>> controls = new ArrayList<>();
        List<String> containers = getCachedKeys(KEY_CONTAINERS);
        List<String> links = getCachedKeys(KEY_LINKS);
        for (ControlAp<?> ap : aps) {
            if (ap != null) {
                register(ap, containers, links);
                controls.add(ap.createControl());
            }
        }
        getPageCache().put(KEY_CONTAINERS, JSON.toJSONString(containers));
        getPageCache().put(KEY_LINKS, JSON.toJSONString(links));
        return (R) controls;
    }

    private void register(ControlAp<?> ap, List<String> containers, List<String> links) {
        String key = ap.getKey();
        if (key != null && (key.startsWith(LINK_MORE + LINK_MARK) || key.startsWith(LINK_ALL + LINK_MARK))) {
            if (!links.contains(key)) {
                links.add(key);
            }
            addClickListeners(key);
        } else if (ap instanceof ContainerAp && key != null && !containers.contains(key)) {
            containers.add(key);
        }
        if (ap instanceof ContainerAp) {
            for (Map<String, Object> item : ((ContainerAp<?>) ap).getItems()) {
                if (item instanceof ControlAp) {
                    register((ControlAp<?>) item, containers, links);
                }
            }
        }
    }

    private List<String> getCachedKeys(String cacheKey) {
        String keys = getPageCache().get(cacheKey);
        return keys == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(keys, String.class));
    }

    /**
     * A key for a control built at run time, unique within the page across its requests.
     */
    protected String getControlKey(ControlAp<?> ap) {
        String cached = getPageCache().get(KEY_CONTROLSEQ);
        int seq = cached == null ? 1 : Integer.parseInt(cached) + 1;
        getPageCache().put(KEY_CONTROLSEQ, String.valueOf(seq));
        return ap.getClass().getSimpleName().toLowerCase() + seq;
    }

    /**
     * The bill numbers of the bills by their unique key (entity and business key); bills not found are absent.
     */
    protected Map<String, String> getBillNoMap(MainEntityType entityType, List<String> billIds) {
        Map<String, String> billNos = new HashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return billNos;
        }
        String entityNumber = entityType.getName();
        String billNoField = entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillNo() : "number";
        Object ids = BizFlowGraphUtil.isLongType(entityType.getPrimaryKey().getPropertyType()) ? WfUtils.stringListToLongArray(billIds) : billIds;
        QFilter[] filters = {new QFilter("id", "in", ids)};
        for (DynamicObject bill : QueryServiceHelper.query(entityNumber, "id," + billNoField, filters)) {
            String billNo = bill.getString(billNoField);
            if (billNo != null) {
                billNos.put(BizFlowGraphUtil.getUniqueKey(entityNumber, bill.getString("id")), billNo);
            }
        }
        return billNos;
    }

    /**
     * One bill card: the entity's name, the bill number and up to three values of the card's fields (masked where
     * the user may not read them); a bill the user may not see shows a note instead of its values.
     */
    protected FlexPanelAp createCardPanel(BillRelation relation) {
        FlexPanelAp card = new FlexPanelAp();
        card.setKey(getControlKey(card));
        card.setWidth(new LocaleString("100%"));
        card.setDirection("column");
        card.setRadius("4px");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        card.setStyle(style);
        card.getItems().add(createLabel(relation.getEntityName(), 12, "#666666"));
        card.getItems().add(createLabel(relation.getBillNo(), 14, "#212121"));
        if (!relation.isHasPermission()) {
            card.getItems().add(createLabel(ResManager.loadKDString("无权查看该单据。", "AbstractBpmBillRelationCardDetailPlugin_1",
                    "bos-wf-formplugin", new Object[0]), 12, "#999999"));
        } else {
            BillCardData cardData = relation.getCardData();
            Set<String> canNotReadFields = cardData.getCanNotReadFields();
            List<String> lines = new ArrayList<>(3);
            Iterator<Map.Entry<String, Object>> values = cardData.getBill().entrySet().iterator();
            while (values.hasNext() && lines.size() < 3) {
                Map.Entry<String, Object> value = values.next();
                lines.add(canNotReadFields.contains(value.getKey()) ? MASK : String.valueOf(value.getValue()));
            }
            if (!lines.isEmpty()) {
                while (lines.size() < 3) {
                    lines.add(null);
                }
                card.getItems().add(createContentPanel(lines.get(0), lines.get(1), lines.get(2)));
            }
        }
        if (relation.isHasCustomRelation()) {
            card.getItems().add(createLabel(ResManager.loadKDString("自定义关联", "AbstractBpmBillRelationCardDetailPlugin_2",
                    "bos-wf-formplugin", new Object[0]), 12, "#5582F3"));
        }
        return card;
    }

    /**
     * A link ("more" or "all") whose key carries the identification (the relation type id, or "stacked"); its
     * click reaches showMore or showAll with that key.
     */
    protected FlexPanelAp createLinkPanel(String linkType, String identification) {
        FlexPanelAp link = new FlexPanelAp();
        link.setKey(linkType + LINK_MARK + identification);
        link.setWidth(new LocaleString("100%"));
        link.setJustifyContent("center");
        String text = LINK_MORE.equals(linkType)
                ? ResManager.loadKDString("显示更多", "AbstractBpmBillRelationCardDetailPlugin_3", "bos-wf-formplugin", new Object[0])
                : ResManager.loadKDString("查看全部", "AbstractBpmBillRelationCardDetailPlugin_4", "bos-wf-formplugin", new Object[0]);
        link.getItems().add(createLabel(text, 12, "#5582F3"));
        return link;
    }

    /**
     * The identification that createLinkPanel put into the link's key.
     */
    protected String getIdentification(String key) {
        int mark = key == null ? -1 : key.indexOf(LINK_MARK);
        return mark < 0 ? null : key.substring(mark + LINK_MARK.length());
    }

    /**
     * A panel of up to three text lines (absent lines are left out), with a padding the caller may change.
     */
    protected FlexPanelAp createContentPanel(String first, String second, String third) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(getControlKey(panel));
        panel.setDirection("column");
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("12px");
        padding.setRight("12px");
        style.setPadding(padding);
        panel.setStyle(style);
        for (String line : new String[] {first, second, third}) {
            if (line != null) {
                panel.getItems().add(createLabel(line, 12, "#666666"));
            }
        }
        return panel;
    }

    private LabelAp createLabel(String text, int fontSize, String foreColor) {
        LabelAp label = new LabelAp();
        label.setKey(getControlKey(label));
        label.setName(new LocaleString(text));
        label.setFontSize(fontSize);
        label.setForeColor(foreColor);
        label.setControlLoading(true);
        return label;
    }

    /**
     * Opens the list of those bills of the entity in a new main tab.
     */
    protected void showBillList(String entityNumber, List<String> billIds) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ViewBillRelationGraphUtil.showStackedBills(entityNumber, billIds, entityType.getDisplayName(), getView(), getView().getPageId());
    }

    /**
     * The user clicked a "more" link (its key); the page shows nothing more by default.
     */
    protected void showMore(String key) {
    }

    /**
     * The user clicked an "all" link (its key).
     */
    protected abstract void showAll(String key);

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getPageCache().remove(KEY_CONTROLSEQ);
        getPageCache().remove(KEY_CONTAINERS);
        getPageCache().remove(KEY_LINKS);
    }
}
