/*
 * Builds and runs a mobile form that shows one entry table of a workflow bill as cards and sends
 * the edited rows back to the caller. Every step reads the form's custom parameters: billtype,
 * dynamicObjectInfo (the bill as JSON), entrykey, billsummaryid and disvisblenumber. createMeta
 * reads the wf_mbillsummary_cfg record and the bill's metadata to assemble a head panel and a card
 * entry panel. loadCustomControlMetas, beforeBindData and onGetControl each rebuild these panels,
 * so client metadata, bound controls and looked-up controls share the same keys. createNewData and
 * getEntityType load the JSON bill into the model, and the confirm click copies edited entry
 * values into a freshly parsed bill and returns it as JSON to the parent.
 */
package kd.bos.workflow.management.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;

/**
 * Mobile bill plugin with no instance state; everything it needs is re-read from the show
 * parameter on each event.
 */
public class WfShowEntryDetailEdit extends AbstractMobBillPlugIn {
    /**
     * Key of the submit button, the only control given a click listener.
     */
    private static final String CONFIRM = "confirm";
    private static final String BILLTYPE = "billtype";
    /**
     * Keys of the two generated panels, used only to name the metadata before its children are
     * extracted.
     */
    private static final String HEADAP = "headAp";
    private static final String CONTAINERAP = "containerap";
    /**
     * Keys of the form's own containers that receive the generated head controls and the card
     * entry.
     */
    private static final String MOBILECONTAINER = "mobilecontainer";
    private static final String MOBILEENTITY = "mobileentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(CONFIRM);
    }

    @Override
    public void click(EventObject evt) {
        // The cast holds because registerListener attaches clicks only to controls, and only
        // CONFIRM is handled below.
        String key = ((Control) evt.getSource()).getKey();
        if (CONFIRM.equals(key)) {// 提交
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String billType = (String) parameter.getCustomParam(BILLTYPE);
            MetadataReader reader = new MetadataReader();
            // The bill type number is resolved to a metadata id so runtime entity metadata can map
            // field keys to items, which is how range fields are recognised below.
            String fid = reader.loadIdByNumber(billType, MetaCategory.Entity);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
                    MetaCategory.Entity);
            Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);
            String dynamicObjectInfo = (String) parameter.getCustomParam("dynamicObjectInfo");
            // A second copy of the original bill is parsed from the same JSON createNewData used,
            // and edited values are written into this copy rather than returning the model entity
            // itself.
            DynamicObject billInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
            String currentEntryKey = (String) parameter.getCustomParam("entrykey");
            // Rows the user edited live in the model's collection under the current entry key.
            DynamicObjectCollection datas = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(currentEntryKey);
            Long billSummaryId = (Long) parameter.getCustomParam("billsummaryid");
            DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingle(billSummaryId,
                    "wf_mbillsummary_cfg");
            DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entries) {
                String fieldkey = object.getString("fieldkey");
                String entryKey = object.getString("entrylocation");
                boolean editable = object.getBoolean("editable");
                EntityItem<?> entity = mapItems.get(fieldkey);
                if (billInfo != null) {
                    // Only fields marked editable in the config and located in the current entry
                    // are copied; every other value keeps what the original JSON held.
                    if (editable && entryKey != null && entryKey.equals(currentEntryKey)) {
                        // Rows are matched by position: row i of the model's entry is written into
                        // row i of the parsed bill's entry with the same key.
                        for (int i = 0; i < datas.size(); i++) {
                            // Range fields keep their start and end in two separate properties, so
                            // both keys are copied instead of the field key itself; nothing is
                            // copied unless both keys are non-blank.
                            if (entity instanceof DateRangeField || entity instanceof TimeRangeField) {
                                Pair<String, String> startAndEndKey = WFBillSummaryUtil.getStartAndEndKey(entity);
                                if (StringUtils.isNotBlank(startAndEndKey.getKey()) && StringUtils.isNotBlank(startAndEndKey.getValue())) {
                                    billInfo.getDynamicObjectCollection(currentEntryKey).get(i).set(startAndEndKey.getKey(), datas.get(i).get(startAndEndKey.getKey()));
                                    billInfo.getDynamicObjectCollection(currentEntryKey).get(i).set(startAndEndKey.getValue(), datas.get(i).get(startAndEndKey.getValue()));
                                }
                            } else {
                                // Example: config row fieldkey "qty", editable, entrylocation
                                // equal to entrykey, so each row's qty from the model overwrites
                                // qty in the parsed bill.
                                billInfo.getDynamicObjectCollection(currentEntryKey).get(i).set(fieldkey, datas.get(i).get(fieldkey));
                            }
                        }
                    }
                }

            }
            // When parsing gives no bill, nothing is returned to the parent, but the view still
            // closes.
            if (billInfo != null) {
                String json = DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo);
                this.getView().returnDataToParent(json);
            }

            this.getView().close();
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The source is cast to the mobile parameter because createMeta reads custom params from
        // it.
        MobileFormShowParameter parameter = (MobileFormShowParameter) e.getSource();
        // 表头
        FlexPanelAp uiHeadMeta = new FlexPanelAp();
        uiHeadMeta.setKey(HEADAP);
        // 单据体
        FlexPanelAp uiContainerMeta = new FlexPanelAp();
        uiContainerMeta.setKey(CONTAINERAP);
        //常规字段
        createMeta(uiHeadMeta, uiContainerMeta, parameter);
        Map<String, Object> mapHead = new HashMap<String, Object>();
        mapHead.put("id", MOBILECONTAINER);
        // Only the children of the generated panel are sent, placed under the id of the form's
        // existing container.
        mapHead.put("items", uiHeadMeta.createControl().get("items"));

        e.getItems().add(mapHead);

        Map<String, Object> mapEntry = new HashMap<String, Object>();
        mapEntry.put("id", MOBILEENTITY);
        // The entry panel's only child is the card entry from createEntry, so the client's entity
        // container receives the card layout.
        mapEntry.put("items", uiContainerMeta.createControl().get("items"));
        e.getItems().add(mapEntry);

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String billType = (String) parameter.getCustomParam(BILLTYPE);
        String dynamicObjectInfo = (String) parameter.getCustomParam("dynamicObjectInfo");
        // The model shows the bill deserialized from the caller's JSON instead of loading anything
        // from storage.
        DynamicObject billInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
        e.setDataEntity(billInfo);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MetadataReader reader = new MetadataReader();
        String fid = reader.loadIdByNumber("bos_mobileform", MetaCategory.Entity);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(fid,
                MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
                MetaCategory.Entity);
        formMetadata.bindEntityMetadata(entityMetadata);

        MobileFormShowParameter parameter = (MobileFormShowParameter) this.getView().getFormShowParameter();

        //头部
        FlexPanelAp uiHeadMeta = new FlexPanelAp();
        uiHeadMeta.setKey(HEADAP);
        // 单据体
        FlexPanelAp uiContainerMeta = new FlexPanelAp();
        uiContainerMeta.setKey(CONTAINERAP);
        // Rebuilds the panels so the runtime controls below match the metadata sent in
        // loadCustomControlMetas.
        createMeta(uiHeadMeta, uiContainerMeta, parameter);

        //创建头部
        Container c = this.getControl(MOBILECONTAINER);
        // Generated head controls, such as a head currency field, are appended to the form's
        // container and indexed so the view can find them by key.
        c.getItems().addAll(((Container) uiHeadMeta.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(c.getItems());

        Container entryCard = this.getControl(MOBILEENTITY);
        List<Control> entryFieldEditors = ((Container) uiContainerMeta.buildRuntimeControl())
                .getItems();
        for (Control entryFieldEditor : entryFieldEditors) {
            // The card entry's entry key equals its own key, which createEntry set to the entry's
            // key, so it binds to that entry collection of the model.
            if (entryFieldEditor instanceof CardEntry) {
                ((CardEntry) entryFieldEditor).setEntryKey(entryFieldEditor.getKey());
                List<Control> list = new ArrayList<>();
                list.add(entryFieldEditor);
                // Only the card entry is indexed here; its nested field controls are resolved on
                // demand in onGetControl.
                this.getView().createControlIndex(list);
            }
            // Every generated control is bound to the view, but it is attached only when the form
            // has the entity container and it has an item list.
            entryFieldEditor.setView(this.getView());
            if (entryCard != null && entryCard.getItems() != null) {
                entryCard.getItems().add(entryFieldEditor);
            }

        }


    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The form's own containers are left to the default lookup.
        if (MOBILECONTAINER.equals(e.getKey()) || MOBILEENTITY.equals(e.getKey())) {
            return;
        }
        MobileFormShowParameter parameter = (MobileFormShowParameter) this.getView().getFormShowParameter();
        FlexPanelAp uiHeadMeta = new FlexPanelAp();
        uiHeadMeta.setKey(HEADAP);
        // 单据体
        FlexPanelAp uiContainerMeta = new FlexPanelAp();
        uiContainerMeta.setKey(CONTAINERAP);
        // Metadata is rebuilt, and the config reloaded, on each lookup of a generated control.
        createMeta(uiHeadMeta, uiContainerMeta, parameter);
        // createMeta adds the card entry before any field, so the first child of the entry panel
        // is that card entry.
        Control entryFieldEditor = ((Container) uiContainerMeta.buildRuntimeControl()).getItems().get(0);

        String controlKey = entryFieldEditor.getKey();
        // A request for the card entry itself returns it with its view and entry key set.
        if (e.getKey().equals(controlKey)) {
            entryFieldEditor.setView(this.getView());
            ((CardEntry) entryFieldEditor).setEntryKey(controlKey);
            e.setControl(entryFieldEditor);
        } else {
            // Otherwise the lookup descends the structure createEntry built (entry, its view, then
            // the row container), whose children are the field controls.
            List<Control> cardEntries = ((CardEntry) entryFieldEditor).getItems();
            CardEntry cardEntry = (CardEntry) cardEntries.get(0);
            List<Control> containers = cardEntry.getItems();
            Container container = (Container) containers.get(0);
            List<Control> controls = container.getItems();
            if (CollectionUtil.isNotEmpty(controls)) {
                for (Control control : controls) {
                    if (e.getKey() != null && e.getKey().equals(control.getKey())) {
                        control.setView(this.getView());
                        // Field editors get the entry key so their values read and write the
                        // current entry row rather than the bill head.
                        if (control instanceof FieldEdit) {
                            ((FieldEdit) control).setEntryKey(controlKey);
                        }
                        e.setControl(control);
                    }
                }
            }

        }

    }

    /**
     * Card entry key, id and entry id all equal entryKey, which binds the card to the entry
     * collection of that name.
     */
    private void createEntry(FlexPanelAp uiContainerMeta, String entryKey,
                             Map<String, CardEntryRowAp> entryMap) {
        CardEntryAp uiMetaEntry = new CardEntryAp();
        uiMetaEntry.setKey(entryKey);
        uiMetaEntry.setId(entryKey);
        uiMetaEntry.setEntryId(entryKey);
        uiMetaEntry.setShrink(0);
        uiMetaEntry.setGrow(0);
        // 设置单据体分录行样式
        CardEntryViewAp entryview = new CardEntryViewAp();
        // Example: entry "entryentity" gives view key "entryentityviewap" and row key
        // "entryentityrowap".
        entryview.setId(entryKey + "viewap");
        entryview.setKey(entryKey + "viewap");
        CardEntryRowAp entryrow = new CardEntryRowAp();
        entryrow.setId(entryKey + "rowap");
        entryrow.setKey(entryKey + "rowap");
        Style entryStyle = new Style();
        Border border = new Border();
        String borderStyle = "0.5px_solid_" + "#f8f9fb";
        border.setBottom(borderStyle);
        border.setLeft(borderStyle);
        border.setRight(borderStyle);
        // The thick top border plus thin sides and bottom, all in the same colour, set consecutive
        // cards apart.
        border.setTop("12px_solid_" + "#f8f9fb");
        entryStyle.setBorder(border);
        entryrow.setStyle(entryStyle);
        // The row is registered so createCardEntryFieldAp can append fields to it by entry key.
        entryMap.put(entryKey, entryrow);
        entryview.getItems().add(entryrow);
        uiMetaEntry.getItems().add(entryview);
        uiContainerMeta.getItems().add(uiMetaEntry);
    }

    private void createMeta(FlexPanelAp uiHeadMeta, FlexPanelAp uiContainerMeta, MobileFormShowParameter parameter) {
        Long billSummaryId = (Long) parameter.getCustomParam("billsummaryid");
        DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingle(billSummaryId,
                "wf_mbillsummary_cfg");
        // The bill type here comes from the config record, whereas click and createNewData use the
        // billtype custom parameter.
        String number = mobileConfig.getString("billtype_Id");
        MetadataReader reader = new MetadataReader();
        String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Form);
        String currentEntryKey = (String) parameter.getCustomParam("entrykey");
        // Only top-level items of the root entity are searched, so entrykey must name an entry
        // directly under the bill.
        EntityItem<?> entityItem = getItemById(entityMetadata, currentEntryKey);
        // With no matching entry, both panels stay empty.
        if (entityItem == null) {
            return;
        }
        List<String> hideKeys = (List<String>) parameter.getCustomParam("disvisblenumber");
        Map<String, CardEntryRowAp> entryMap = new HashMap<>();
        createEntry(uiContainerMeta, entityItem.getKey(), entryMap);
        DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : entries) {
            String fieldkey = object.getString("fieldkey");
            String entryKey = object.getString("entrylocation");
            // Fields appear in config-row order, limited to the current entry and skipping keys in
            // the disvisblenumber list.
            if (entryKey != null && entryKey.equals(currentEntryKey) && !hideKeys.contains(fieldkey)) {
                createCardEntryFieldAp(uiHeadMeta, entityMetadata, entryMap, object, fieldkey, entryKey, false, formMetadata);
            }
        }
    }

    /**
     * 创建单据体字段列
     *
     * @param uiHeadMeta
     * @param entityMetadata
     * @param entryMap
     * @param object
     * @param fieldkey
     * @param entryKey
     * @param hide
     * @param formMetadata
     */
    private void createCardEntryFieldAp(FlexPanelAp uiHeadMeta, EntityMetadata entityMetadata,
                                        Map<String, CardEntryRowAp> entryMap, DynamicObject object,
                                        String fieldkey, String entryKey, boolean hide,
                                        FormMetadata formMetadata) {
        CardEntryFieldAp entryFldAp = new CardEntryFieldAp();
        entryFldAp.setId(fieldkey);
        entryFldAp.setKey(fieldkey);
        // Config-driven caption, lock, colour, label width and font apply only to configured
        // visible fields; the hidden currency companion passes no config row and keeps defaults.
        if (object != null && !hide) {
            ILocaleString localeString = object.getLocaleString("fieldname");
            entryFldAp.setName(LocaleString.fromMap(localeString));
            boolean editable = object.getBoolean("editable");
            // An empty lock leaves the field editable; "new,edit" locks it in both states.
            if (editable) {
                entryFldAp.setLock("");
            } else {
                entryFldAp.setLock("new,edit");
            }
            String fontColor = object.getString("fontcolor");
            if (WfUtils.isNotEmpty(fontColor)) {
                entryFldAp.setForeColor(fontColor);
                entryFldAp.setFieldForeColor(fontColor);
            } else {
                entryFldAp.setForeColor("#212121");
                entryFldAp.setFieldForeColor("#212121");
            }
            // Colour precedence: a configured colour wins; otherwise editable fields get #212121
            // and read-only ones are overwritten to #999999.
            if (WfUtils.isEmpty(fontColor)) {
                if (!editable) {
                    // 只读字段颜色
                    entryFldAp.setForeColor("#999999");
                    entryFldAp.setFieldForeColor("#999999");
                }
            }

            String fieldPercent = object.getString("fieldpercent");
            // Label width defaults to 40% when the config leaves it empty.
            if (WfUtils.isNotEmpty(fieldPercent)) {
                entryFldAp.setLabelWidth(new LocaleString(fieldPercent));
            } else {
                entryFldAp.setLabelWidth(new LocaleString("40%"));
            }
            int fontSize = object.getInt("fontsize");
            // A font size of zero or less falls back to 16 for both caption and value.
            if (fontSize > 0) {
                entryFldAp.setFontSize(fontSize);
                entryFldAp.setFieldFontSize(fontSize);
            } else {
                entryFldAp.setFontSize(16);
                entryFldAp.setFieldFontSize(16);
            }
        }

        entryFldAp.setFireUpdEvt(true);
        // Item resolution looks inside the current entry as well as at root level, so a head-level
        // currency field is also found.
        EntityItem<?> item = getEntryItemById(entityMetadata, entryKey, fieldkey);
        if (item != null) {
            // An amount field needs its currency to format, so the linked currency field is also
            // generated: in the head panel when it has no parent, else as a hidden card field in
            // the same row.
            if (item instanceof AmountField) {
                String currencyFieldId = ((AmountField) item).getCurrencyFieldId();
                if (WfUtils.isNotEmpty(currencyFieldId)) {
                    Field<?> field = entityMetadata.getFieldById(currencyFieldId);
                    if (field != null) {
                        if (WfUtils.isEmpty(field.getParentId())) {
                            createHeadFieldAp(uiHeadMeta, entityMetadata, field, entryKey);
                        } else {
                            // This recursive call passes no config row and hide=true, so only key,
                            // binding and visibility are set for the currency field.
                            createCardEntryFieldAp(uiHeadMeta, entityMetadata, entryMap, null, field.getKey(),
                                    entryKey, true, formMetadata);
                        }
                    }
                }
            }
            if (formMetadata != null && object != null) {
                // Precision display and format string are copied from the bill's own form layout
                // entry named by the config's fieldid.
                ControlAp<?> formItem = formMetadata.getItem(object.getString("fieldid"));
                if (formItem instanceof FieldAp) {
                    entryFldAp.setNoDisplayScaleZero(((FieldAp) formItem).isNoDisplayScaleZero());
                    entryFldAp.setDisplayFormatString(((FieldAp) formItem).getDisplayFormatString());
                }
            }

            entryFldAp.setFieldTextAlign("right");

            entryFldAp.setField((Field) item);
            entryFldAp.setShowTitle(true);
            LocaleString width = new LocaleString();
            LocaleString height = new LocaleString();
            width.setLocaleValue("100%");
            // Attachment fields keep an empty height and no padding; all other fields get a 48px
            // row with 18px top and 12px side padding.
            if (!(item instanceof AttachmentField)) {
                height.setLocaleValue("48px");
                Style entryFldApStyle = new Style();
                Padding padding = new Padding();
                padding.setTop("18px");
                padding.setLeft("12px");
                padding.setRight("12px");
                entryFldApStyle.setPadding(padding);
                entryFldAp.setStyle(entryFldApStyle);
            }
            entryFldAp.setHeight(height);
            entryFldAp.setWidth(width);
            if (hide) {
                // Hidden companion fields get an empty visibility string.
                entryFldAp.setVisible("");
            }
        }

        // entryKey is always the current entry here, whose row createEntry registered before any
        // field is added.
        entryMap.get(entryKey).getItems().add(entryFldAp);

    }

    /**
     * 兼容金额联动币别
     *
     * @param uiHeadMeta
     * @param entityMetadata
     * @param field
     */
    private void createHeadFieldAp(FlexPanelAp uiHeadMeta, EntityMetadata entityMetadata, Field<?> field, String entryKey) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(field.getKey());
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        // The lookup passes the entry key, but a head field is matched as a root-level item by
        // getEntryItemById.
        EntityItem<?> item = getEntryItemById(entityMetadata, entryKey, field.getKey());
        fieldAp.setField((Field) item);
        uiHeadMeta.getItems().add(fieldAp);
    }

    /**
     * 根据字段id获取对应的字段类型
     *
     * @param entityMetadata
     * @param fieldkey
     * @return
     */
    private EntityItem<?> getEntryItemById(EntityMetadata entityMetadata, String entryKey, String fieldkey) {
        // Root items are scanned in order and the first match wins, either a child of the named
        // entry or a root item with the field key; it returns null when neither matches.
        List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
        for (EntityItem<?> entityItem : entities) {
            if (entryKey != null && entryKey.equals(entityItem.getKey())) {
                EntryEntity entry = (EntryEntity) entityItem;
                for (EntityItem<?> entryItem : entry.getItems()) {
                    if (fieldkey != null && fieldkey.equals(entryItem.getKey())) {
                        return entryItem;
                    }
                }
            }
            // Example: root items [head field "f", entry "e" containing "f"] with entryKey "e"
            // return the head "f", since it is met first.
            if (fieldkey != null && fieldkey.equals(entityItem.getKey())) {
                return entityItem;
            }
        }
        return null;

    }

    private EntityItem<?> getItemById(EntityMetadata entityMetadata, String currentEntryKey) {
        // Only direct children of the root entity are compared, so an entry is found by key but
        // nested fields never are.
        List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
        for (EntityItem<?> entityItem : entities) {
            if (currentEntryKey != null && currentEntryKey.equals(entityItem.getKey())) {
                return entityItem;
            }
        }
        return null;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        MainEntityType newMainType = EntityMetadataCache
                .getDataEntityTypeNoCache((String) customParams.get(BILLTYPE));
        e.setNewEntityType(newMainType);
    }
}
