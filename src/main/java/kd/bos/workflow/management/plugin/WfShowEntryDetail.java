/*
 * Shows one entry (detail table) of a bill on a mobile page as a full-screen grid. The grid's
 * columns and data come from the bill-summary field configuration passed in the show parameters.
 * getEntityType first copies the bill entry's properties onto the row type of the
 * mobileentryentity grid. loadCustomControlMetas and beforeBindData build the grid columns and a
 * hidden panel from the same configuration, and afterCreateNewData fills one grid row per row of
 * the bill JSON in dynamicObjectInfo. The page cache links these steps: registEntityType stores
 * hideHeadFields and hideEntryFields for afterCreateNewData, and closedCallBack stores the edited
 * bill JSON that click forwards to the edit page and pageRelease returns to the parent.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;

/**
 * 手机端条目详情页
 *
 */
public class WfShowEntryDetail extends AbstractMobFormPlugin {
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * Key of the custom grid control and of the entry property in this page's entity type that
     * receives the bill entry's properties.
     */
    private static final String KEY_ENTRYENTITY = "mobileentryentity";
    private static final String ENTRYKEY = "entrykey";
    private static final String CONFIGFIELDS = "configfields";
    private static final String ENTRYLOCATION = "entrylocation";
    private static final String ISHEADFIELD = "isheadfield";
    private static final String BILLTYPE = "billtype";
    /**
     * Custom parameter holding the list of field keys that are left out of the grid columns and
     * out of the copied row values.
     */
    private static final String DISVISBLENUMBER = "disvisblenumber";
    /**
     * Key of the panel that holds controls for amount control fields that belong outside the
     * entry; afterBindData hides it.
     */
    private static final String FLEXHIDE = "flexhide";
    private static final String FIELDKEY = "fieldkey";
    private static final String FIELDTYPE = "fieldtype";
    /**
     * Key of the edit button; afterCreateNewData shows it only on to-do pages when at least one
     * shown column is editable.
     */
    private static final String EDIT = "edit";
    /**
     * Used both as a custom parameter carrying the bill as JSON and as the page cache key for the
     * JSON returned by the edit page.
     */
    private static final String DYNAMICOBJECTINFO = "dynamicObjectInfo";
    private static final String FONTSIZE = "fontsize";
    private static final String FIELDID = "fieldid";
    private static final String EDITABLE = "editable";
    private static final String BILLID = "billid";
    /**
     * Runtime column controls built from the configuration; set by loadCustomControlMetas and
     * createEntryColunms, or built lazily by getWfControls.
     */
    private List<Control> wfControls;
    /**
     * Created once by getWfEntryGrid and returned for every later lookup of the grid key.
     */
    private WfEntryGrid wfEntryGrid;
    /**
     * Loaded on the first call of getFormMetadataById; later calls return it whatever id they
     * pass.
     */
    private FormMetadata billFormMetadata;
    /**
     * Loaded on the first call of getEntityMetadataById and reused in the same way.
     */
    private EntityMetadata billEntityMetadata;
    /**
     * Set by the first call of getFormIdByNumber; later calls return it whatever number they pass.
     */
    private String billFormId;


    @Override
    public void registerListener(EventObject e) {
        // Only the edit button is given a click listener here, so click handles just that key.
        this.addClickListeners(EDIT);
    }

    @Override
    public void initialize() {
        // Declares the grid as a custom control; loadCustomControlMetas supplies its client
        // metadata and onGetControl supplies its control object.
        this.getView().addCustomControls(KEY_ENTRYENTITY);
    }

    //编辑按钮点击，打开条目编辑页
    @Override
    public void click(EventObject evt) {
        // Opens the floating edit page for the same entry, passing this page's parameters, and
        // asks for a close callback.
        String key = ((Control) evt.getSource()).getKey();
        if (EDIT.equals(key)) {
            String billId = (String)getView().getFormShowParameter().getCustomParam(BILLID);
            //避免当前条目行为新建状态
            if (WfUtils.isEmpty(billId)) {
                return;
            }
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setFormId("wf_editentrydetail");
            // Copies every custom parameter of this page, so the edit page receives the same bill
            // type, entry key and configuration.
            parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
            //更新条目中的数据
            if (getPageCache().get(DYNAMICOBJECTINFO) != null) {
                // Replaces the original bill JSON with the one returned by the last edit, so
                // repeated edits start from the edited data.
                parameter.setCustomParam(DYNAMICOBJECTINFO, getPageCache().get(DYNAMICOBJECTINFO));
            }
            String entryName = this.getEntryName(getView().getFormShowParameter());
            parameter.setCaption(entryName);
            // The action id updateEntryInfo is the one closedCallBack checks before applying
            // returned data.
            parameter.setCloseCallBack(new CloseCallBack(this, "updateEntryInfo"));
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Applies the data returned by the edit page. For each editable configured field of the shown
     * entry, it writes every returned row's value into the grid row of the same index, then
     * refreshes the view and caches the returned JSON.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        //如果弹窗关闭的时候返回了数据
        if ("updateEntryInfo".equals(callBackID) && event.getReturnData() != null) {
            String currentEntryKey = (String) parameter.getCustomParam(ENTRYKEY);
            String dynamicObjectInfo = (String) event.getReturnData();
            String billType = (String) parameter.getCustomParam(BILLTYPE);
            MetadataReader reader = new MetadataReader();
            // Metadata is read directly here by the billtype number, not through the cached
            // getters used elsewhere.
            String fid = reader.loadIdByNumber(billType, MetaCategory.Entity);
            EntityMetadata entityMetadata = ((EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity));
            Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);
            // Rebuilds the bill from the returned JSON and takes the rows of the current entry;
            // row i of this collection is written to grid row i.
            DynamicObject billInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
            DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(currentEntryKey);
            // Id of the bill-summary configuration record whose entryentity rows decide which
            // fields are editable.
            Long billSummaryId = (Long)parameter.getCustomParam("billsummaryid");
            // 查询单据摘要配置
            DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingle(billSummaryId, "wf_mbillsummary_cfg");
            DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entries
            ) {
                String fieldkey = object.getString(FIELDKEY);
                String entryKey = object.getString(ENTRYLOCATION);
                //找到业务字段
                EntityItem<?> entity = (EntityItem<?>) mapItems.get(fieldkey);
                boolean editable = object.getBoolean(EDITABLE);
                // Only editable fields of the entry shown here are copied; header fields, fields
                // of other entries and rows with a null entrylocation are skipped.
                if (editable && entryKey != null && entryKey.equals(currentEntryKey)) {
                    for (int i = 0; i < datas.size(); i++) {
                        //日期、时间范围字段需拆分为起止两个字段分别赋值
                        if (entity instanceof DateRangeField || entity instanceof TimeRangeField) {
                            Pair<String, String> startAndEndKey = WFBillSummaryUtil.getStartAndEndKey(entity);
                            // If either key of the start/end pair is blank, the range field is
                            // skipped for that row.
                            if (StringUtils.isNotBlank(startAndEndKey.getKey()) && StringUtils.isNotBlank(startAndEndKey.getValue())) {
                                this.getModel().setValue(startAndEndKey.getKey(), ((DynamicObject) datas.get(i)).get(startAndEndKey.getKey()), i);
                                this.getModel().setValue(startAndEndKey.getValue(), ((DynamicObject) datas.get(i)).get(startAndEndKey.getValue()), i);
                            }
                        } else {
                            //设置条目行数据的值
                            this.getModel().setValue(fieldkey, ((DynamicObject) datas.get(i)).get(fieldkey), i);
                        }
                    }
                }
            }
            // 刷新界面
            try {
                // A refresh failure is logged and rethrown as a localized business exception, so
                // the page cache keeps the previous JSON.
                this.getView().updateView();
            } catch (Exception e) {
                log.error("WfBillSummaryCommonTpl_closedCallBack，发生异常！ e = ", e);
                throw new KDBizException(ResManager.loadKDString("移动端单据摘要页面加载错误，请刷新重试或到移动端单据摘要配置页面处理。", "WfBillSummaryCommonTpl_7", "bos-wf-formplugin", new Object[0]));
            }
            // Caching the returned JSON lets a later edit start from it and lets pageRelease hand
            // it to the parent.
            getPageCache().put(DYNAMICOBJECTINFO, (String) event.getReturnData());
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Returns the last edited bill JSON to the parent page before closing, or null if nothing
        // was edited.
        this.getView().returnDataToParent(getPageCache().get(DYNAMICOBJECTINFO));
        this.getView().close();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String entryName = this.getEntryName(formShowParameter);
        // The title is set before the form opens; afterBindData later pushes the same name to the
        // parent's caption.
        formShowParameter.setCaption(entryName);
    }

    /**
     * Finds the first entry-level config field whose entrylocation equals the entry key and reads
     * its entrylocationname object under the current request language's string form. Example: with
     * three config fields where the second is a header field and the third has entrylocation equal
     * to the key, the third supplies the name. Returns an empty string when no config field
     * matches.
     */
    private String getEntryName(FormShowParameter formShowParameter) {
        String entryKey = (String) formShowParameter.getCustomParam(ENTRYKEY);
        JSONArray configFields = (JSONArray) formShowParameter.getCustomParam(CONFIGFIELDS);
        String entryName = "";
        //找到当前配置了单据摘要的条目
        for (int i = 0; i < configFields.size(); i++) {
            JSONObject configField = configFields.getJSONObject(i);
            if (!configField.getBoolean(ISHEADFIELD) && entryKey.equals(configField.getString(ENTRYLOCATION))) {
                JSONObject entryLocationName = configField.getJSONObject("entrylocationname");
                entryName = entryLocationName.getString(RequestContext.get().getLang().toString());
                break;
            }
        }
        return entryName;
    }

    /**
     * Builds the grid's column metadata and the hidden panel's items from the configuration and
     * hands both to the client as maps keyed by id. The same build sets wfControls, so the grid
     * created by onGetControl uses these columns.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String entryKey = (String) showParameter.getCustomParam(ENTRYKEY);
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        String number = (String) showParameter.getCustomParam(BILLTYPE);
        JSONArray configFields = (JSONArray) showParameter.getCustomParam(CONFIGFIELDS);
        List<String> hideKeys = (List<String>) showParameter.getCustomParam(DISVISBLENUMBER);
        FlexPanelAp uiHeadMetaHide = new FlexPanelAp();
        uiHeadMetaHide.setKey("flexhide");
        this.createMetaNotByConfig(null, uiHeadMetaHide, entryAp, number, null, null, null, configFields, entryKey, hideKeys);
        //buildRuntimeControl为setWfControls赋值
        this.setWfControls(((Container) entryAp.buildRuntimeControl()).getItems());
        Map<String, Object> mapEntry = new HashMap();
        mapEntry.put("id", KEY_ENTRYENTITY);
        // Only the columns part of the grid's control map is sent, with striped rows turned on.
        mapEntry.put("columns", ((Map<?, ?>) entryAp.createControl()).get("columns"));
        mapEntry.put("isGridStriped", Boolean.TRUE);
        e.getItems().add(mapEntry);
        Map<String, Object> mapFlexHide = new HashMap();
        mapFlexHide.put("id", "flexhide");
        // Only the items part of the hidden panel's control map is sent, under the flexhide id.
        mapFlexHide.put("items", ((Map<?, ?>) uiHeadMetaHide.createControl()).get("items"));
        e.getItems().add(mapFlexHide);
    }

    /**
     * Fills the grid once the model exists. Without a billid it adds one empty row. Otherwise it
     * parses the bill from the dynamicObjectInfo parameter and copies, for each bill entry row,
     * every visible configured column into the grid row of the same index. It then copies the
     * hidden header and entry fields that registEntityType recorded in the page cache.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billId = (String) formShowParameter.getCustomParam(BILLID);
        if (StringUtils.isBlank(billId)) {
            // 新建一行
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, 1);
        } else {
            String billType = (String) formShowParameter.getCustomParam(BILLTYPE);
            String entrykey = (String) formShowParameter.getCustomParam(ENTRYKEY);
            JSONArray configfields = (JSONArray) formShowParameter.getCustomParam(CONFIGFIELDS);

            // Form id, entity metadata and business items come from the per-instance caches shared
            // with the column build.
            String formId = this.getFormIdByNumber(billType);
            EntityMetadata entityMetadata = this.getEntityMetadataById(formId);
            Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);

            List<String> hideKeys = (List<String>) formShowParameter.getCustomParam(DISVISBLENUMBER);
            String dynamicObjectInfo = (String) formShowParameter.getCustomParam(DYNAMICOBJECTINFO);
            DynamicObject bill = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);

            List<JSONObject> entryColumns = new ArrayList<>();
            // 是否是待办页面
            boolean isToHandle = "toHandle".equals(formShowParameter.getCustomParam("type"));
            // 是否展示编辑按钮
            boolean isShowEdit = false;

            for (int i = 0; i < configfields.size(); ++i) {
                JSONObject configField = configfields.getJSONObject(i);
                // A column qualifies when it is an entry field, lives in the entry shown and is
                // not in the hidden keys; createMetaNotByConfig applies the same filter, so values
                // and columns line up.
                if (!configField.getBoolean(ISHEADFIELD) && entrykey.equals(configField.getString(ENTRYLOCATION)) && !hideKeys.contains(configField.getString(FIELDKEY))) {
                    entryColumns.add(configField);
                    if (configField.getBoolean(EDITABLE) && isToHandle) {
                        isShowEdit = true;
                    }
                }
            }
            // 如果条目行有一个字段可以编辑，则在待办页面显示编辑按钮
            this.getView().setVisible(isShowEdit, new String[] {EDIT});
            // hideHeadFields lists amount control fields that live on the bill header; their
            // header values are set on the model without a row index.
            List<String> hideHeadFields = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("hideHeadFields"), List.class);
            if (hideHeadFields != null && !hideHeadFields.isEmpty()) {
                for (String fieldKey : hideHeadFields) {
                    this.getModel().setValue(fieldKey, bill.get(fieldKey));
                }
            }
            // The entry rows are read from the parsed bill by the entrykey parameter; a missing or
            // empty entry leaves the grid without rows.
            DynamicObjectCollection datas = (DynamicObjectCollection) bill.get(entrykey);
            if (datas != null && !datas.isEmpty()) {
                // Creates exactly as many grid rows as the bill entry has, so index i addresses
                // the same row in both.
                this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, datas.size());
                //业务字段
                String fieldKey = null;
                //控件类型
                String fieldType = null;
                //设置条目行数据的值
                for (int i = 0; i < datas.size(); ++i) {
                    for (JSONObject column : entryColumns) {
                        //单据配置摘要控件字段
                        String columnId = column.getString(FIELDKEY);
                        fieldKey = column.getString(FIELDKEY);
                        Object value = null;
                        fieldType = column.getString(FIELDTYPE);
                        // Range fields are stored as separate start and end values, so both are
                        // copied and the generic copy below is skipped; a missing business item
                        // skips the column entirely.
                        if (StringUtils.equals(fieldType, "DateRangeField") || StringUtils.equals(fieldType, "TimeRangeField")) {
                            try {
                                //找到业务字段
                                EntityItem<?> entity = (EntityItem<?>) mapItems.get(fieldKey);
                                if (null == entity) {
                                    continue;
                                }
                                //根据属性拆分拖拽出来的字段
                                Pair<String, String> pair = WFBillSummaryUtil.getStartAndEndKey(entity);
                                value = ((DynamicObject) datas.get(i)).get((String) pair.getKey());
                                this.getModel().setValue((String) pair.getKey(), value, i);
                                value = ((DynamicObject) datas.get(i)).get((String) pair.getValue());
                                this.getModel().setValue((String) pair.getValue(), value, i);
                                continue;
                            } catch (Exception e1) {
                                // If splitting fails, the warning is logged and the column falls
                                // through to the generic copy below.
                                log.warn(String.format("billsummary setValue error：fieldName：%1$s，value:%2$s,errorMsg %3$s", columnId,
                                        value, e1));
                            }
                        }
                        try {
                            // Reading a key that the entry type does not contain throws, and the
                            // catch resolves such a column instead.
                            value = ((DynamicObject) datas.get(i)).get(columnId);
                        } catch (Exception e1) {
                            // The fallback looks up the configured item by fieldid. If the item is
                            // gone, it warns the user with entry and column key, for example
                            // billentry.price, and skips the column; items other than basedata
                            // property fields are skipped silently.
                            EntityItem<?> itemById = entityMetadata.getItemById(column.getString(FIELDID));
                            if (null == itemById) {
                                String info = ResManager.loadKDString("缺少业务字段“%s”，请联系管理员。", "WfBillSummaryCommonTpl_2",
                                        "bos-wf-formplugin", new Object[0]);
                                String format = String.format(info, entrykey + "." + columnId);
                                this.getView().showTipNotification(format);
                                continue;
                            }
                            if (!(itemById instanceof BasedataPropField)) {
                                continue;
                            }
                            BasedataPropField basedataPropField = (BasedataPropField) itemById;
                            // The value is the refDisplayProp of the basedata object held in the
                            // referenced base field, which fills the text property that
                            // registEntityType added for this key; a null basedata leaves value
                            // null.
                            String refDisplayProp = basedataPropField.getRefDisplayProp();
                            if (refDisplayProp != null) {
                                String refBaseFieldId = basedataPropField.getRefBaseFieldId();
                                Field<?> refBaseField = entityMetadata.getFieldById(refBaseFieldId);
                                String key = refBaseField.getKey();
                                Object object = ((DynamicObject) datas.get(i)).get(key);
                                if (object != null) {
                                    DynamicObject dynamicObject = (DynamicObject) object;
                                    value = dynamicObject.get(refDisplayProp);
                                }
                            }
                        }
                        try {
                            // Attachment columns receive an array of the ids read from each
                            // element's fbasedataid_id, not the collection itself.
                            if (value instanceof MulBasedataDynamicObjectCollection && "AttachmentField".equals(fieldType)) {
                                MulBasedataDynamicObjectCollection attachValue = (MulBasedataDynamicObjectCollection) value;
                                Object[] attachIds = new Object[attachValue.size()];
                                for (int l = 0; l < attachValue.size(); l++) {
                                    DynamicObject dynamicObject = (DynamicObject) attachValue.get(l);
                                    attachIds[l] = dynamicObject.get("fbasedataid_id");
                                }
                                this.getModel().setValue(columnId, attachIds, i);
                            } else {
                                // Sets the referenced parent type value first, using the
                                // refParentPropFieldKey that registEntityType placed on
                                // ItemClassProp configs, then sets the column value.
                                WFBillSummaryUtil.setRefParentPropFieldValue(fieldType, fieldKey,
                                        column.getString("refParentPropFieldKey"), (DynamicObject) datas.get(i), this.getModel(), log, i);
                                this.getModel().setValue(columnId, value, i);
                            }
                        } catch (Exception exception) {
                            // A failure is logged and only that cell stays unset; the loop carries
                            // on with the next column.
                            log.warn(String.format("billsummary setValue error：fieldName：%1$s，value:%2$s,errorMsg %3$s", columnId,
                                    value, exception.getMessage()));
                            log.debug(WfUtils.getExceptionStacktrace(exception));
                            log.debug("exception1:", exception);
                        }
                    }
                    // Entry-level control fields of configured amounts that are not configured
                    // themselves are copied per row; the list is parsed again from the cache for
                    // every row.
                    List<String> hideEntryFields = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("hideEntryFields"), List.class);
                    if (hideEntryFields != null && !hideEntryFields.isEmpty()) {
                        for (String field : hideEntryFields) {
                            Object value = null;
                            try {
                                value = ((DynamicObject) datas.get(i)).get(field);
                            } catch (Exception exception) {
                                log.warn(String.format("billsummary setValue error：fieldName：%1$s，value:%2$s,errorMsg %3$s", field,
                                        value, exception.getMessage()));
                                log.debug(WfUtils.getExceptionStacktrace(exception));
                                log.debug("exception2:", exception);
                            }
                            // A failed read leaves value null, and null is still written to the
                            // row.
                            this.getModel().setValue(field, value, i);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Rebuilds the columns before binding and places the grid into the page layout.
        createEntryColunms();
    }

    /**
     * Builds the columns through createMetaNotByConfig, stores them as wfControls and moves the
     * grid control into the page's first root container.
     */
    private void createEntryColunms() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entryKey = (String) showParameter.getCustomParam(ENTRYKEY);
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        String number = (String) showParameter.getCustomParam(BILLTYPE);
        JSONArray configFields = (JSONArray) showParameter.getCustomParam(CONFIGFIELDS);
        List<String> hideKeys = (List<String>) showParameter.getCustomParam(DISVISBLENUMBER);
        //存放隐藏字段的面板
        FlexPanelAp uiHeadMetaHide = new FlexPanelAp();
        uiHeadMetaHide.setKey(FLEXHIDE);
        // 根据配置创建控件
        this.createMetaNotByConfig(null, uiHeadMetaHide, entryAp, number, null, null, null, configFields, entryKey, hideKeys);
        //根据entryAp创建控件
        this.setWfControls(((Container) entryAp.buildRuntimeControl()).getItems());
        // 条目行控件
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        FormRoot rootControl = (FormRoot) this.getView().getRootControl();
        List<Control> items = rootControl.getItems();
        // When any root item has the key flexpanelap_entryinfo, the first root item is emptied and
        // given the grid as its only child; that first item must be a container for the cast to
        // hold.
        for (Control item : items) {
            if ("flexpanelap_entryinfo".equals(item.getKey())) {
                ((Container) items.get(0)).getItems().clear();
                ((Container) items.get(0)).getItems().add(entryGrid);
            }
        }
    }

    /**
     * Supplies the custom WfEntryGrid for the grid key and indexes it in the view so later lookups
     * by key find it; other keys keep the platform's default control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String controlName = e.getKey();
        if (KEY_ENTRYENTITY.equals(controlName)) {
            WfEntryGrid wfEntryCrid = this.getWfEntryGrid();
            List<Control> list = new ArrayList<>();
            list.add(wfEntryCrid);
            this.getView().createControlIndex(list);
            e.setControl(wfEntryCrid);
        }
    }

    /**
     * Creates the grid on first use, with key and entry key both set to the grid key and the
     * current wfControls as its columns. Later calls return the same object, so columns set
     * afterwards are not added to it.
     */
    public WfEntryGrid getWfEntryGrid() {
        if (wfEntryGrid == null) {
            WfEntryGrid entryGrid = new WfEntryGrid();
            entryGrid.setKey(KEY_ENTRYENTITY);
            entryGrid.setEntryKey(KEY_ENTRYENTITY);
            entryGrid.setView(this.getView());
            List<Control> controls = getWfControls();
            entryGrid.getItems().addAll(controls);
            wfEntryGrid = entryGrid;
        }
        return wfEntryGrid;
    }

    /**
     * Falls back to building columns from configfields when neither loadCustomControlMetas nor
     * createEntryColunms has set them yet.
     */
    public List<Control> getWfControls() {
        if (wfControls == null) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            JSONArray configFields = (JSONArray) showParameter.getCustomParam(CONFIGFIELDS);
            wfControls = this.createColumnAp(configFields);
        }
        return wfControls;
    }

    public void setWfControls(List<Control> controls) {
        wfControls = controls;
    }

    /**
     * Runs the same column build as loadCustomControlMetas with a separate hidden panel and
     * returns the runtime column controls.
     */
    @SuppressWarnings("unchecked")
    private List<Control> createColumnAp(JSONArray configFields) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entryKey = (String) showParameter.getCustomParam(ENTRYKEY);
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        String number = (String) showParameter.getCustomParam(BILLTYPE);
        List<String> hideKeys = (List<String>) showParameter.getCustomParam(DISVISBLENUMBER);
        FlexPanelAp uiHeadMetaHide = new FlexPanelAp();
        uiHeadMetaHide.setKey(FLEXHIDE);
        this.createMetaNotByConfig(null, uiHeadMetaHide, entryAp, number, null, null, null, configFields, entryKey, hideKeys);
        return ((Container) entryAp.buildRuntimeControl()).getItems();
    }

    /**
     * Sets the parent view's caption to the entry name and sends that command to the parent. It
     * then asks the client to show the grid full screen and hides the flexhide panel.
     */
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryName = this.getEntryName(formShowParameter);
        IFormView parentView = this.getView().getParentView();
        parentView.executeClientCommand("setCaption", new Object[]{entryName});
        this.getView().sendFormAction(parentView);
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(KEY_ENTRYENTITY, "gridFullScreen");
        this.getView().setVisible(false, new String[]{FLEXHIDE});
    }

    /**
     * Closes the page on the gridExitFullScreen event, the counterpart of the gridFullScreen call
     * in afterBindData.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getEventName();
        if ("gridExitFullScreen".equals(key)) {
            this.getView().close();
        }

    }

    /**
     * Adds one grid column per configured entry field of the given entry, in configuration order,
     * skipping fields listed in hideKeys. Entry and field are matched by key ignoring case; a
     * missing entry or field is only logged at debug level. For an amount field whose control
     * field has a parent id other than the entry's id, that control field is added once to the
     * hidden panel, so several amounts sharing one control field give one hidden control.
     */
    @SuppressWarnings("unchecked")
    private void createMetaNotByConfig(FlexPanelAp uiHeadMeta, FlexPanelAp uiHeadMetaHide, EntryAp uiContainerMeta, String number, List<String> disVisibleNumbers1, String billId, String billSummaryNumber, JSONArray configFields, String entryKey, List<String> hideKeys) {
        List<String> fields = new ArrayList<>();
        Map<String, JSONObject> configInfos = new HashMap<>();
        // fields keeps every occurrence while configInfos keeps the last config per key, so a key
        // configured twice adds two columns built from the same config.
        for (int i = 0; i < configFields.size(); ++i) {
            JSONObject configField = configFields.getJSONObject(i);
            if (!configField.getBoolean(ISHEADFIELD) && entryKey.equals(configField.getString(ENTRYLOCATION)) && !hideKeys.contains(configField.getString(FIELDKEY))) {
                fields.add(configField.getString(FIELDKEY));
                configInfos.put(configField.getString(FIELDKEY), configField);
            }
        }
        String formId = this.getFormIdByNumber(number);
        FormMetadata formMetadata = this.getFormMetadataById(formId);
        EntityMetadata entityMetadata = this.getEntityMetadataById(formId);
        EntityItem<?> enItem = null;
        EntryEntity entry = null;
        ControlAp<?> formItem = null;
        List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
        List<String> hideColumns = new ArrayList<>();
        for (String field : fields) {
            JSONObject fieldConfig = (JSONObject) configInfos.get(field);
            // The entry is looked up again for each field; the result is the same every time.
            enItem = findEntityItem(entities, entryKey);
            if (enItem != null) {
                entry = (EntryEntity) enItem;
                enItem = findEntityItem((List<EntityItem<?>>) entry.getItems(), field);
                // The bill form's control for this field, found by fieldid, supplies display
                // format settings for the column.
                formItem = formMetadata.getItem(fieldConfig.getString(FIELDID));
                if (enItem != null) {
                    if (enItem instanceof AmountField) {
                        AmountField tempItem = (AmountField) enItem;
                        Field<?> controlField = tempItem.getControlField();
                        if (entry.getId() != null && controlField != null && !entry.getId().equals(controlField.getParentId()) && !hideColumns.contains(controlField.getKey())) {
                            this.addDynamicFieldAp(controlField, uiHeadMetaHide);
                            hideColumns.add(controlField.getKey());
                        }
                    }
                    this.addDynamicEntryFiledAp(entryKey, enItem, uiContainerMeta, fieldConfig, formItem);
                } else {
                    String message = field;
                    this.log.debug(message + " not found!");
                }
            } else {
                String message = entryKey;
                this.log.debug(message + " not found!");
            }
        }
    }

    /**
     * Loads form runtime metadata on the first call only; every later call returns it whatever id
     * is passed.
     */
    private FormMetadata getFormMetadataById(String id) {
        if (billFormMetadata == null) {
            billFormMetadata = ((FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form));
        }
        return billFormMetadata;
    }

    private EntityMetadata getEntityMetadataById(String id) {
        if (billEntityMetadata == null) {
            billEntityMetadata = ((EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity));
        }
        return billEntityMetadata;
    }

    /**
     * Resolves the id from the number in the entity category; callers use it as the id for both
     * form and entity metadata.
     */
    private String getFormIdByNumber(String number) {
        if (billFormId == null) {
            MetadataReader reader = new MetadataReader();
            billFormId = reader.loadIdByNumber(number, MetaCategory.Entity);
        }
        return billFormId;
    }

    /**
     * Adds a plain field control for the item to the panel, using the item key as both id and key;
     * the field is attached only when the item is a Field.
     */
    private void addDynamicFieldAp(EntityItem<?> entityItem, FlexPanelAp uiHeadMeta) {
        FieldAp fieldAp = new FieldAp();
        Field field = null;
        if (entityItem instanceof Field) {
            field = (Field) entityItem;
            fieldAp.setField(field);
        }

        fieldAp.setId(entityItem.getKey());
        fieldAp.setKey(entityItem.getKey());
        fieldAp.setName(entityItem.getName());
        uiHeadMeta.getItems().add(fieldAp);
    }

    /**
     * Builds one grid column from the item and its config object: id and key are the item key, and
     * the title is the multi-language fieldname. Display format and zero-scale hiding are copied
     * from the bill form's control when that control is a FieldAp.
     */
    private void addDynamicEntryFiledAp(String entryKey, EntityItem<?> item, EntryAp entryAp, JSONObject dyn, ControlAp<?> formItem) {
        String fieldkey = item.getKey();
        EntryFieldAp entryFldAp = new EntryFieldAp();
        entryFldAp.setId(fieldkey);
        entryFldAp.setKey(fieldkey);
        JSONObject fieldNameJson = (JSONObject) dyn.getJSONObject("fieldname");
        entryFldAp.setName((LocaleString) WfMultiLangUtils.getMultiLangValue(fieldNameJson));
        entryFldAp.setFireUpdEvt(false);
        if (formItem instanceof FieldAp) {
            entryFldAp.setNoDisplayScaleZero(((FieldAp) formItem).isNoDisplayScaleZero());
            entryFldAp.setDisplayFormatString(((FieldAp) formItem).getDisplayFormatString());
        }

        // fieldpercent is used as the column width exactly as configured, and only when it is not
        // blank.
        if (StringUtils.isNotBlank(dyn.getString("fieldpercent"))) {
            entryFldAp.setWidth(new LocaleString(dyn.getString("fieldpercent")));
        }

        if (StringUtils.isNotBlank(dyn.getString("fontcolor"))) {
            entryFldAp.setForeColor(dyn.getString("fontcolor"));
        }

        // A font size of 0 leaves the default; any other value sets both the cell and the field
        // font size.
        if (dyn.getInteger(FONTSIZE) != 0) {
            entryFldAp.setFontSize(dyn.getInteger(FONTSIZE));
            entryFldAp.setFieldFontSize(dyn.getInteger(FONTSIZE));
        }

        // Editable columns get an empty lock; all others are locked with edit.
        if (dyn.getBoolean(EDITABLE)) {
            entryFldAp.setLock("");
        } else {
            entryFldAp.setLock("edit");
        }
        entryFldAp.setFieldTextAlign("center");
        //这个地方需要设置字段，不然会找不到控件
        entryFldAp.setField((Field) item);
        entryFldAp.setShowTitle(false);
        entryAp.getItems().add(entryFldAp);
    }

    /**
     * Returns the first item whose key matches ignoring case, for example key BillEntry matches
     * billentry, or null when none does.
     */
    private EntityItem<?> findEntityItem(List<EntityItem<?>> entities, String key) {
        for (EntityItem<?> item : entities) {
            if (item.getKey().equalsIgnoreCase(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Hands the platform a clone of this page's main entity type with the bill entry's properties
     * registered on it, so the original type object is left unchanged. A failed clone is rethrown
     * as KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
                    new Object[0]);
        }
        registDynamicBillProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Reads the bill's main entity type by the billtype parameter, held here in billId. Entry
     * properties are registered only when the billid parameter is present; otherwise an error
     * notification is shown and the grid row type gets no bill properties.
     */
    private void registDynamicBillProps(MainEntityType summarymob) {
        MobileFormShowParameter showParameter = (MobileFormShowParameter) this.getView().getFormShowParameter();
        String pkId = (String) showParameter.getCustomParam("billid");
        String billId = (String) showParameter.getCustomParam(BILLTYPE);
        String billSummaryNumber = (String) showParameter.getCustomParam("billsummarynumber");
        if (pkId != null) {
            MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billId);
            registEntryEntity(billEntityType, summarymob, billId, billSummaryNumber);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("实体ID不能为空。", "WfShowEntryDetail_1", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * Scans every entity type of the bill and, for the entry type named by the entrykey parameter,
     * registers its properties on the row type of this page's grid entry property.
     */
    @SuppressWarnings("unused")
    private void registEntryEntity(MainEntityType srcMainType, MainEntityType targetMainType, String number, String billSummaryNumber) {
        Map<String, EntityType> billEntities = srcMainType.getAllEntities();
        Set<Map.Entry<String, EntityType>> billEntrySet = billEntities.entrySet();
        Iterator<Map.Entry<String, EntityType>> billIterator = billEntrySet.iterator();
        String entryKey = (String) getView().getFormShowParameter().getCustomParam(ENTRYKEY);
        while (billIterator.hasNext()) {
            EntityType billEntityType = ((Map.Entry<String, EntityType>) billIterator.next()).getValue();
            if (EntryType.class.isInstance(billEntityType) && entryKey.equals(billEntityType.getName())) {
                EntryProp prop = (EntryProp) targetMainType.getProperty(KEY_ENTRYENTITY);
                registEntityType(billEntityType, prop.getDynamicCollectionItemPropertyType(), srcMainType, targetMainType);
            }
        }
    }

    /**
     * Copies onto dest, the grid row type, the properties of the bill entry src that the
     * configuration lists for this entry, adjusting them so the grid can hold them. Required flags
     * are cleared, range fields add their start and end properties, and multi-language text gets
     * its own locale subtype. Basedata gets a fresh id property, and related organisation, type or
     * unit properties are cloned along.
     */
    @SuppressWarnings({"unchecked", "unused"})
    private void registEntityType(DynamicObjectType src, DynamicObjectType dest, MainEntityType srcMainType, MainEntityType targetMainType) {
        DataEntityPropertyCollection target = dest.getProperties();
        DataEntityPropertyCollection srcEntityTypeCol = src.getProperties();
        MobileFormShowParameter showParameter = (MobileFormShowParameter) getView().getFormShowParameter();
        String entryKey = (String) showParameter.getCustomParam(ENTRYKEY);
        JSONArray configFields = (JSONArray) showParameter.getCustomParam(CONFIGFIELDS);
        List<String> fields = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        // mapIndex records the config position of every field key, header fields included; a key
        // seen at positions 2 and 5 maps to 5.
        Map<String, Integer> mapIndex = new HashMap<>(configFields.size());
        String fieldKey = null;
        //过滤出当前条目的字段，并记录每个字段在配置中的位置
        for (int i = 0; i < configFields.size(); i++) {
            JSONObject configField = configFields.getJSONObject(i);
            fieldKey = configField.getString(FIELDKEY);
            if (!configField.getBoolean(ISHEADFIELD) && entryKey.equals(configField.getString(ENTRYLOCATION))) {
                fields.add(fieldKey);
                map.put(fieldKey, configField.getString(FIELDID));
            }
            mapIndex.put(fieldKey, i);
        }
        //需要隐藏的表头字段和条目字段
        List<String> hideHeadFields = new ArrayList<>();
        List<String> hideEntryFields = new ArrayList<>();

        String relatePropKey = null;
        Object relateProp = null;
        boolean isRelateProp = false;
        IDataEntityProperty p = null;

        IDataEntityProperty extPropClone = null;
        Integer fieldKeyIndex = null;

        String number = (String) showParameter.getCustomParam(BILLTYPE);
        String formId = this.getFormIdByNumber(number);
        EntityMetadata entityMetadata = this.getEntityMetadataById(formId);
        Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);

        for (String field : fields) {
            isRelateProp = false;
            // p is null when the configured key is not a property of the entry, such as a basedata
            // property field shown through its referenced base field.
            p = (IDataEntityProperty) srcEntityTypeCol.get(field);
            //找到业务字段
            EntityItem<?> entity = (EntityItem<?>) mapItems.get(field);
            // Clears the required flag on the bill's property before it is cloned below.
            if (p instanceof FieldProp) {
                ((FieldProp) p).setMustInput(false);
            }
            if (entity instanceof DateRangeField || entity instanceof TimeRangeField) {
                try {
                    //根据属性拆分拖拽出来的时间范围字段
                    Pair<String, String> pair = WFBillSummaryUtil.getStartAndEndKey(entity);
                    // Both start and end properties are added to the row type only when both keys
                    // are non-blank; any exception is only logged.
                    if (StringUtils.isNotBlank(pair.getKey()) && StringUtils.isNotBlank(pair.getValue())) {
                        IDataEntityProperty pStart = (IDataEntityProperty) srcEntityTypeCol.get(pair.getKey());
                        IDataEntityProperty pEnd = (IDataEntityProperty) srcEntityTypeCol.get(pair.getValue());
                        if (pStart instanceof FieldProp && pEnd instanceof FieldProp) {
                            ((FieldProp) pStart).setMustInput(false);
                            ((FieldProp) pEnd).setMustInput(false);
                        }
                        target.add((IDataEntityProperty) pStart);
                        target.add((IDataEntityProperty) pEnd);
                    }
                } catch (Exception e) {
                    this.log.warn("handleDateRangeField_error, 移动单据摘要处理日期范围或时间范围发生异常， columnKey = %1$s", new Object[] { field });
                }
            }

            //记录引用的类型属性
            if (p instanceof ItemClassProp) {
                // Stores the type property name on the field's config object under
                // refParentPropFieldKey, which afterCreateNewData passes to
                // setRefParentPropFieldValue.
                fieldKeyIndex = (Integer) mapIndex.get(field);
                configFields.getJSONObject(fieldKeyIndex).put("refParentPropFieldKey", ((ItemClassProp) p).getTypePropName());
            }

            //添加不在配置中，但是在数据中存在的属性，隐藏显示子字段。如，金额字段的本币字段。
            if (p == null) {
                EntityItem<?> itemById = entityMetadata.getItemById(map.get(field));
                // A basedata property field becomes a text property with the field's key and name,
                // to hold the display value that afterCreateNewData resolves; other missing keys
                // add nothing.
                if (itemById instanceof BasedataPropField) {
                    BasedataPropField basedataPropField = (BasedataPropField) itemById;
                    TextProp textProp = new TextProp();
                    textProp.setDisplayName(new LocaleString(basedataPropField.getName().toString()));
                    textProp.setPrimaryKey(false);
                    textProp.setName(basedataPropField.getKey());
                    dest.addProperty(textProp);
                    continue;
                }
            } else if (p instanceof AmountProp) {
                AmountProp amountProp = (AmountProp) p;
                String controlPropName = amountProp.getControlPropName();
                // If the amount's control property is not in the entry, it is taken from the bill
                // header, added to the target main type and listed as a hidden head field. If it
                // is in the entry but not configured, it is cloned onto the target main type and
                // listed as a hidden entry field. Each key is listed at most once.
                if (controlPropName != null) {
                    if (srcEntityTypeCol.get(controlPropName) == null) {
                        this.registHeadFields(srcMainType, targetMainType, controlPropName);
                        if (!hideHeadFields.contains(controlPropName)) {
                            hideHeadFields.add(controlPropName);
                        }
                    } else if (!fields.contains(controlPropName)) {
                        this.registEntryFields(targetMainType, (IDataEntityProperty) srcEntityTypeCol.get(controlPropName));
                        if (!hideEntryFields.contains(controlPropName)) {
                            hideEntryFields.add(controlPropName);
                        }
                    }
                }
            }

            try {
                // Only properties not yet on the row type are copied, so a key already added, for
                // instance as a range start or end, is not added twice.
                if (target.get(field) == null && p != null) {
                    //日期属性关联组织
                    if (DateProp.class.isInstance(p)) {
                        isRelateProp = true;
                        relatePropKey = ((DateTimeProp) p).getRelateOrg();
                        if (WfUtils.isNotEmpty(relatePropKey)) {
                            relateProp = srcEntityTypeCol.get(relatePropKey);
                        }
                        //引用父级属性关联此实体的属性
                    } else if (p instanceof ItemClassProp) {
                        isRelateProp = true;
                        relatePropKey = ((ItemClassProp) p).getTypePropName();
                        if (WfUtils.isNotEmpty(relatePropKey)) {
                            relateProp = srcMainType.getProperty(relatePropKey);
                        }
                        //数量单位的计量单位
                    } else if (p instanceof QtyProp) {
                        isRelateProp = true;
                        relatePropKey = ((QtyProp) p).getRelatedUnit();
                        if (WfUtils.isNotEmpty(relatePropKey)) {
                            relateProp = srcMainType.getProperty(relatePropKey);
                        }
                    }

                    // The related property is cloned and added only when the row type does not yet
                    // have a property of that name.
                    if (isRelateProp && null != relateProp) {
                        extPropClone = (IDataEntityProperty) ((IDataEntityProperty) relateProp).clone();
                        if (null != extPropClone && !target.containsKey(extPropClone.getName())) {
                            target.add(extPropClone);
                        }
                    }
                    IDataEntityProperty tmp = (IDataEntityProperty) p.clone();
                    if (tmp instanceof MuliLangTextProp) {
                        // A fresh multi-language property with the same name is added instead of
                        // the clone and linked to a text property of the same name in the row
                        // type's locale subtype.
                        MuliLangTextProp langTextProp = new MuliLangTextProp();
                        langTextProp.setName(tmp.getName());
                        dest.addProperty(langTextProp);
                        DynamicObjectType localeDt = dest.getOrCreateLocaleType();
                        TextProp sp = new TextProp();
                        sp.setName(tmp.getName());
                        localeDt.registerSimpleProperty(sp);
                        DynamicCollectionProperty localeProp = dest.getLocaleProperty();
                        langTextProp.setLocaleProperty(localeProp, sp);
                        continue;
                    }

                    if (tmp instanceof BasedataProp) {
                        // The basedata clone gets a new long id property with the same name and
                        // alias, and both are added to the row type.
                        BasedataProp basedataProp = (BasedataProp) tmp;
                        LongProp longProp = new LongProp();
                        longProp.setName(basedataProp.getRefIdProp().getName());
                        longProp.setAlias(basedataProp.getRefIdProp().getAlias());
                        basedataProp.setRefIdProp(longProp);
                        dest.addProperty(longProp);
                        dest.addProperty(basedataProp);
                        continue;
                    }

                    if (tmp instanceof DateProp) {
                        dest.addProperty((DynamicProperty) tmp);
                        continue;
                    }

                    // Date-time properties lose their related organisation before they are added.
                    if (tmp instanceof DateTimeProp) {
                        ((DateTimeProp) tmp).setRelateOrg(null);
                        dest.addProperty((DynamicProperty) tmp);
                        continue;
                    }
                    dest.addProperty((DynamicProperty) tmp);
                }
            } catch (CloneNotSupportedException e) {
                this.log.warn("转换出错的字段：" + field);
            }
        }
        // Stored as JSON lists for afterCreateNewData to read back; the lists are empty when no
        // amount control fields were found.
        this.getPageCache().put("hideHeadFields", SerializationUtils.toJsonString(hideHeadFields));
        this.getPageCache().put("hideEntryFields", SerializationUtils.toJsonString(hideEntryFields));
    }

    /**
     * Adds a clone of the property to the main type; a failed clone is logged and the property is
     * skipped.
     */
    private void registEntryFields(MainEntityType dest, IDataEntityProperty iDataEntityProperty) {
        try {
            IDataEntityProperty cloneField = (IDataEntityProperty) iDataEntityProperty.clone();
            dest.addProperty((DynamicProperty) cloneField);
        } catch (CloneNotSupportedException e) {
            this.log.warn("转换出错的字段：" + iDataEntityProperty);
        }
    }

    /**
     * Clones the header property named controlPropName from the bill's main type onto the target
     * main type; a failed clone is only logged.
     */
    private void registHeadFields(MainEntityType src, MainEntityType dest, String controlPropName) {
        DataEntityPropertyCollection srcEntityTypeCol = src.getProperties();
        IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) srcEntityTypeCol.get(controlPropName);
        try {
            IDataEntityProperty cloneField = (IDataEntityProperty) iDataEntityProperty.clone();
            dest.addProperty((DynamicProperty) cloneField);
        } catch (CloneNotSupportedException e) {
            this.log.warn("转换出错的字段：" + iDataEntityProperty);
        }
    }
}
