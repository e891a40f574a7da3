/*
 * Server-side workflow condition control that keeps rows of logic, brackets, field, compare type
 * and value, and syncs them with its browser counterpart. The entity number, the item-bill flag,
 * the filter columns and a shared "value" map (keyed by control key) live in the page cache.
 * setEntityIdAndFilters loads the field list and sends it to the client. bindData resends the
 * columns and restores cached rows, and SetValue normalises and pushes new rows. f7Click opens a
 * lookup list whose action id carries the row context; closedCallBack decodes it, sends the chosen
 * entries, and routes the merged rows through onConditionChange to the registered listeners.
 */
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.rule.ConditionRegister;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.util.UserShowFormUtil;

/**
 * 工作流条件控件<br/>
 * <br/>
 * 基于{@link Container}实现，支持配置逻辑/左括号/字段/比较运算符/值/右括号。
 */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.WfCondition")
public class WfCondition extends Container implements ICloseCallBack {
    /**
     * Used only by bindData, which logs any binding failure here instead of rethrowing it.
     */
    private Log logger = LogFactory.getLog(WfCondition.class);
    /**
     * 业务实体标识
     */
    protected final String ENTITYNUMBER = "entityNumber";
    /**
     * 字段值类型
     */
    private static final String VALUETYPE = "valueType";
    /**
     * 条件值
     */
    private static final String VALUEVARIABLE = "value";

    /**
     * Keys of each condition row map, both in the client view state and in the rows getValue
     * returns.
     */
    private static final String FIELDNAME = "fieldName";
    private static final String COMPARETYPE = "compareType";
    private static final String LEFTBRACKET = "leftBracket";
    private static final String RIGHTBRACKET = "rightBracket";

    /**
     * 属性集合，用于页面显示。
     */
    private static final String FILTERCOLUMNS = "filterColumns";
    /**
     * 用于前端解析创建页面。
     */
    private static final String CREATEFILTERCOLUMNS = "createFilterColumns";
    /**
     * 流程业务单据实体
     */
    private static final String WF_PROCESSDEFINITIONINFO = "wf_processdefinitioninfo";
    /**
     * 字段编号
     */
    private static final String NUMBER = "number";
    /**
     * 逻辑
     */
    private static final String LOGIC = "logic";

    /**
     * 属性列表
     */
    private List<Map<String, Object>> filterColumns;
    /**
     * 条件参数。比如当前表单、当前用户、当前用户部门等。key->value格式相同。
     */
    private Map<String, Object> params;

    /**
     * Used as a page cache key, not as a flag value. setItemBill stores "1" under it once a
     * process bill list is opened in f7Click. deleteBillType reads it back to choose the general
     * condition set.
     */
    private String ISITEMBILL = "0";

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * 条件参数。比如当前表单、当前用户、当前用户部门等。key->value格式相同。
     * @param params 条件参数
     */
    public void setParams(Map<String, Object> params) {
        // Held only in this field, never in the page cache. setFilterMetaData sends it to the
        // client as addConditionParams, and only when it has at least one entry.
        this.params = params;
    }

    /**
     * 获取实体编号
     * @return the entityNumber
     */
    public String getEntityNumber() {
        // Read from the page cache rather than a field, so getEntityNumber, setEntityNumber and
        // deleteBillType all share the one "entityNumber" entry. Returns null until it has been
        // set.
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        return pageCache.get(ENTITYNUMBER);
    }

    /**
     * 设置实体编号
     * @param entityNumber
     */
    public void setEntityNumber(String entityNumber) {
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        pageCache.put(ENTITYNUMBER, entityNumber);
    }

    /**
     * 是否流程单据
     * @return itembill
     */
    public String getItemBill() {
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        // Holds "1" after a process bill list was shown by f7Click; otherwise it is whatever was
        // last stored, or null.
        return pageCache.get(ISITEMBILL);
    }

    /**
     * 是否流程单据
     * @param isItemBill 是否流程单据
     */
    public void setItemBill(String isItemBill) {
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        pageCache.put(ISITEMBILL, isItemBill);
    }

    /**
     * 设置条件集合。
     * @param value 像这样的一个List&lt;Map&lt;String,Object&gt;&gt;：{@code [{id:1,fieldName:"billno",
     *        leftBracket:"",rightBracket:"",compareType:"leq",logic:"and",value:{billno:"BO2$1,BO2$2"}},
     *        {id:2,fieldName:"billno",
     *        leftBracket:"",rightBracket:"",compareType:"like",logic:"and",value:{billno:"BO2"}}]}
     */
    @SuppressWarnings("unchecked")
    public void SetValue(List<Map<String, Object>> value) {
        // The list must not be null, and its row maps are changed in place. Each row with a
        // valueType has its value moved under the key that valueType names. For example,
        // {valueType:"commVal", value:"x"} becomes {valueType:"commVal", commVal:"x"}, which is
        // the reverse of what getValue produces.
        if (!value.isEmpty() && value.size() > 0) {
            for (Map<String, Object> map : value) {
                if (WfUtils.isNotEmptyString(map.get(WfCondition.VALUETYPE))) {
                    Object val = map.get(WfCondition.VALUEVARIABLE);
                    String valStr = null;
                    // A string beginning with "[{" is treated as a JSON list of maps from a
                    // multi-select and parsed. Any other value is stored unchanged.
                    if (val instanceof String && (valStr = val.toString()).startsWith("[{")) {
                        // 说明是多选项
                        map.put(map.get(WfCondition.VALUETYPE).toString(),
                            SerializationUtils.fromJsonStringToList(valStr, Map.class));
                    } else {
                        map.put(map.get(WfCondition.VALUETYPE).toString(), val);
                    }
                    // Dropping "value" leaves the row holding its value only under the valueType
                    // key, which is the form the client's loadWfConditions expects.
                    map.remove(WfCondition.VALUEVARIABLE);

                }
            }
        }
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        Map<String, Object> valMap = null;
        // The "value" cache entry is one JSON map shared by every condition control on the page.
        // It is read and rewritten here so that other controls' entries survive.
        String mapStr = pageCache.get("value");
        if (WfUtils.isNotEmpty(mapStr)) {
            // 取得缓存中已有的条件数据，按控件key区分
            valMap = (Map<String, Object>)SerializationUtils.fromJsonString(mapStr, Map.class);
        } else {
            valMap = new HashMap<String, Object>();
        }
        // This control's rows are stored under its own key. bindData later reads back only that
        // entry.
        valMap.put(getKey(), value);
        postBack(value);
        pageCache.put("value", SerializationUtils.toJsonString(valMap));
        // Hands the normalised rows to the client control so it redraws them.
        clientViewProxy.invokeControlMethod(getKey(), "loadWfConditions", new Object[] {value});
    }

    /**
     * 获取条件集合，数据处理为统一格式
     * @return 像这样的一个List&lt;Map&lt;String,Object&gt;&gt;：{@code [{id:1,fieldName:"billno",
     *         leftBracket:"",rightBracket:"",compareType:"leq",logic:"and",value:{billno:"BO2$1,BO2$2"}},
     *         {id:2,fieldName:"billno",
     *         leftBracket:"",rightBracket:"",compareType:"like",logic:"and",value:{billno:"BO2"}}]}
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getValue() {
        // Rows come from the view state the client holds for this control key. A missing or empty
        // state gives a new empty list, never null.
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        Object data = proxy.getViewState(getKey());
        if (data != null) {
            List<Map<String, Object>> value = (List<Map<String, Object>>)data;
            if (value.size() < 1) {
                return new ArrayList<Map<String, Object>>();
            }
            // 统一到SET时样式
            List<Map<String, Object>> formatValue = new ArrayList<>(value.size());
            // Each row is rebuilt with only the known keys. id, fieldName, compareType and logic
            // are always present, possibly as null, while the brackets are copied only when
            // non-null. Any other client key is dropped.
            for (Map<String, Object> item : value) {
                Map<String, Object> formatItem = new HashMap<>();
                formatItem.put("id", item.get("id"));
                formatItem.put(FIELDNAME, item.get(FIELDNAME));
                formatItem.put(COMPARETYPE, item.get(COMPARETYPE));
                formatItem.put(LOGIC, item.get(LOGIC));
                if (item.get(LEFTBRACKET) != null) {
                    formatItem.put(LEFTBRACKET, item.get(LEFTBRACKET));
                }
                if (item.get(RIGHTBRACKET) != null) {
                    formatItem.put(RIGHTBRACKET, item.get(RIGHTBRACKET));
                }

                Object valueTypeObj = item.get(VALUETYPE);
                // With a valueType, the value is fetched from the key it names, so
                // {valueType:"commVal", commVal:"x"} becomes {valueType:"commVal", value:"x"}.
                // Without one, "value" must be a map, which is copied as is, or absent.
                if (WfUtils.isNotEmptyString(valueTypeObj)) {
                    formatItem.put(VALUETYPE, valueTypeObj);
                    formatItem.put(VALUEVARIABLE, item.get(valueTypeObj.toString()));
                } else {
                    Map<String, Object> itemValue = (Map<String, Object>)item.get(VALUEVARIABLE);
                    if (itemValue != null) {
                        formatItem.put(VALUEVARIABLE, itemValue);
                    }
                }
                formatValue.add(formatItem);
            }

            return formatValue;
        }
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * 设置控件的FilterColumns
     * @param filterColumns 控件的FilterColumns
     */
    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        // Updates both the field and the cache. setFilterMetaData and setEntityIdAndFilters send
        // the field, while getFilterColumns reloads the field from the cache.
        this.filterColumns = filterColumns;
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        pageCache.put(FILTERCOLUMNS, SerializationUtils.toJsonString(filterColumns));
    }

    /**
     * 获取FilterColumns
     * @return FilterColumns
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getFilterColumns() {
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);

        // A cached list replaces the field. With nothing cached, the field is returned as is and
        // may be null.
        if (pageCache.get(FILTERCOLUMNS) != null) {
            filterColumns = SerializationUtils.fromJsonStringToList(pageCache.get(FILTERCOLUMNS), Map.class);
        }
        return filterColumns;

    }

    /**
     * 渲染
     */
    private void setFilterMetaData() {
        try {
            // This reads the field, not the cache, so null columns become an error here. bindData
            // catches that error and only logs it.
            if (filterColumns == null) {
                throw new Exception(ResManager.loadKDString("条件项为空", "WfCondition_1", "bos-wf-formplugin", new Object[0]));
            }
            clientViewProxy.invokeControlMethod(getKey(), CREATEFILTERCOLUMNS, filterColumns);
            // Columns go to the client before params, and params are sent only when non-empty.
            if (params != null && params.size() > 0) {
                clientViewProxy.invokeControlMethod(getKey(), "addConditionParams", params);
            }
        } catch (Exception e) {
            // Any failure is rewrapped as a WFException carrying the condition-parse error code
            // and the original message.
            throw new WFException(e, WFErrorCode.conditionParseError(), e.getMessage());
        }
    }

    /**
     * 设置实体和数据属性集合来构造条件控件
     * @param entityNumber 实体编号(必填)
     * @param isItemBill 是否流程业务单据
     * @param size 集合大小
     */
    public void setEntityIdAndFilters(String entityNumber, boolean isItemBill, Integer size) {
        // The entity number is cached first, then the column list is built for that entity and
        // sent. size is the number of rows chosen in closedCallBack.
        setEntityNumber(entityNumber);
        setFilterColumns(ConditionRegister.getGeneralConditions(entityNumber, isItemBill, size));
        clientViewProxy.invokeControlMethod(getKey(), CREATEFILTERCOLUMNS, filterColumns);
    }

    /**
     * 绑定数据
     */
    @SuppressWarnings("unchecked")
    @Override
    public void bindData(BindingContext bctx) {
        try {
            // Columns and params are sent before the cached rows are restored, so the client
            // already has the fields those rows refer to.
            setFilterMetaData();

            IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
            // Only this control's entry in the shared "value" map is posted back. With no cache
            // entry, no rows are restored.
            String valueStr = pageCache.get("value");
            if (WfUtils.isNotEmpty(valueStr)) {
                Map<String, Object> value =
                    (Map<String, Object>)SerializationUtils.fromJsonString(valueStr, Map.class);
                postBack(value.get(getKey()));
            }

        } catch (Exception e) {
            // Failures are logged and swallowed, so super.bindData runs in every case.
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        super.bindData(bctx);
    }

    /**
     * F7展示列表。 <br/>
     * CloseCall在{@link #closedCallBack(ClosedCallBackEvent closedCallBack)}中。
     * @param entityId 实体Id
     * @param isMulti 是否可以多选
     * @param clientType 请求类型
     * @param rowIndex 行索引
     * @param selecteds 当前行已选项
     * @param compareType 比较项
     * @param fieldFullName a.b
     * @param valueNumber 值编号
     */
    @SuppressWarnings("unchecked")
    public void f7Click(String entityId, boolean isMulti, int clientType, int rowIndex, Object selecteds,
        String compareType, String fieldFullName, String valueNumber) {
        String fieldName = fieldFullName;
        // Names with more than two dot-separated parts lose the first and last parts: "a.b.c"
        // gives "b", and "a.b.c.d" gives "b.c". "task.entityNumber" is kept whole.
        if (fieldFullName.split("\\.").length > 2) {
            fieldName = fieldFullName.substring(fieldFullName.indexOf('.') + 1, fieldFullName.lastIndexOf('.'));
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        boolean showBeforeforUserType = false;
        boolean showUserBeforeforUserType = false;
        // The table alias picks the display path. Organisation and role tables require the current
        // user's type check later, the user table goes through UserShowFormUtil, and any other
        // table uses neither.
        if (!"t_ORG_ORG".equalsIgnoreCase(mainEntityType.getAlias())
            && !"T_WF_ROLE".equalsIgnoreCase(mainEntityType.getAlias())) {
            // 用户实体按用户列表参数展示
            if ("t_SEC_User".equalsIgnoreCase(mainEntityType.getAlias())) {
                showUserBeforeforUserType = true;
            }
        } else {
            // 组织、角色需校验当前人员类型
            showBeforeforUserType = true;
        }

        // 过滤器
        QFilter filter = null;

        // 单据类型字段
        if ("task.entityNumber".equals(fieldName)) {
            // For the bill type field, the list is limited to the entity numbers returned by
            // getProcessEntityNumbers(true).
            WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
            RepositoryService service = wfService.getRepositoryService();
            Set<String> entityNumbers = service.getProcessEntityNumbers(true);
            filter = new QFilter(NUMBER, "in", entityNumbers);
        }
        // 转办、传阅人员
        else if ("Transfer".equalsIgnoreCase(fieldName) || "circulated".equalsIgnoreCase(fieldName)) {
            // For transfer and circulation targets, the current user is excluded and only enabled
            // users are shown. Any non-null filters from addPersonFiltersCustomEvent are then
            // ANDed in.
            String userid = RequestContext.get().getUserId();
            filter = new QFilter("id", "!=", Long.valueOf(userid));
            filter.and(new QFilter("enable", "=", '1'));
            List<QFilter> qFilters =
                ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
            if (null != qFilters && !qFilters.isEmpty()) {
                for (QFilter qFilter : qFilters) {
                    if (null == qFilter) {
                        continue;
                    }
                    if (null == filter) {
                        filter = qFilter;
                    } else {
                        filter.and(qFilter);
                    }
                }
            }
        }
        // The field must resolve to a basedata property of entityId, or the cast fails. Its
        // organisation filter is ANDed into any filter built so far, or used alone, so the filter
        // can still be null.
        BasedataProp basedataProp =
            (BasedataProp)EntityTypeUtil.getDataEntityProperty(fieldName, mainEntityType);
        QFilter Orgfilter = PermissionFilterUtil.getOrgFilter(basedataProp);

        if (filter != null) {
            if (Orgfilter != null) {
                filter.and(Orgfilter);
            }
        } else {
            filter = Orgfilter;
        }

        // 设置回调
        CloseCallBack closeCallBack = new CloseCallBack();
        closeCallBack.setControlKey(this.getKey());
        // Packs the context as entityId$clientType$rowIndex$valueNumber, for example
        // "bos_user$1$2$proc.initiator". closedCallBack splits on "$" in this same order.
        closeCallBack.setActionId(entityId + '$' + clientType + '$' + rowIndex + '$' + valueNumber);
        Object[] selectedRows = null;
        // Preselection applies only to multi-select with a non-empty selection, and selecteds must
        // then be a list of maps.
        if (isMulti && selecteds != null && !"".equals(selecteds)) {
            List<Map<String, Object>> selectedObject = (List<Map<String, Object>>)selecteds;
            selectedRows = new Object[selectedObject.size()];
            int index = 0;
            for (Map<String, Object> selectedItem : selectedObject) {
                // 单据类型字段使用number
                if ("task.entityNumber".equals(fieldName)) {
                    // For the bill type field, the entry's number is what gets preselected, since
                    // the list is keyed by number.
                    if (selectedItem.get(NUMBER).equals(selectedItem.get("value"))) {
                        selectedRows[index] = selectedItem.get("value");
                    } else {
                        selectedRows[index] = selectedItem.get(NUMBER);
                    }
                } else {
                    selectedRows[index] = selectedItem.get("value");
                }

                index++;
            }
        }

        ListShowParameter para = ShowFormHelper.createShowListForm(entityId, isMulti);
        // Turns on permission checking for the list and routes its close back to closedCallBack
        // through this control's key.
        para.setHasRight(true);
        para.setCloseCallBack(closeCallBack);
        if (selectedRows != null) {
            para.setSelectedRows(selectedRows);
        }
        // 选择发起人、最后审批人时只显示启用的人员
        if (("proc.initiator".equalsIgnoreCase(fieldName) || "proc.lastAssignee".equalsIgnoreCase(fieldName))
            && StringUtils.equals("bos_user", entityId)) {
            // When picking an initiator or last assignee from bos_user, only enabled users are
            // listed.
            QFilter qFilter = new QFilter("enable", "=", '1');
            if (null == filter) {
                filter = qFilter;
            } else {
                filter.and(qFilter);
            }

        }
        if (WF_PROCESSDEFINITIONINFO.equals(entityId)) {
            // Process bill selection uses the entity object list in the bos_listf7 form. It also
            // caches the item-bill flag "1", which deleteBillType later reads.
            para.setBillFormId("bos_entityobject");
            para.setFormId("bos_listf7");
            para.setCaption(ResManager.loadKDString("流程单据列表", "WfCondition_2", "bos-wf-formplugin", new Object[0]));
            setItemBill("1");
        }

        // For user lists, the filter (or an enabled-only default) is handed to
        // setUserFormShowParameter, which decides whether to show the form. The method returns
        // here, so the list filter below is never set.
        if (showUserBeforeforUserType) {
            List<QFilter> qFilters = new ArrayList<>(1);
            if (filter != null) {
                qFilters.add(filter);
            } else {
                qFilters.add(new QFilter("enable", "=", '1'));
            }
            boolean isShow = UserShowFormUtil.setUserFormShowParameter(para, qFilters, getView());
            if (isShow) {
                this.view.showForm(para);
            }
            return;
        } else if (showBeforeforUserType || "task.entityNumber".equals(fieldName)) {
            // For organisation, role and bill type lookups, the current user's base type is
            // checked. An empty result, or a type of 200, shows a tip and opens nothing.
            long currUserId = RequestContext.get().getCurrUserId();
            Map<Long, Integer> userBaseTypeByIds =
                UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(currUserId));
            if (userBaseTypeByIds == null || userBaseTypeByIds.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。",
                    "UserShowFormUtil_1", "bos-wf-formplugin", new Object[0]));
                return;
            } else if (userBaseTypeByIds.get(currUserId) != null && userBaseTypeByIds.get(currUserId).equals(200)) {
                getView().showTipNotification(ResManager.loadKDString("您不是内部人员，无法使用该功能。",
                    "WorkflowDelegateSettingPlugin_11", "bos-wf-formplugin", new Object[0]));
                return;
            }
        }
        // Applies the combined filter, which may be null and then places no restriction on the
        // list.
        para.getListFilterParameter().setFilter(filter);
        this.view.showForm(para);
    }

    /**
     * look up F7 callBack 返回列表框选值显示到文本框
     * @param e ClosedCallBackEvent
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // f7打开的列表
        if ("ide_listfieldid".equals(e.getActionId())) {
            // For this action id, the return data is a plain list and must hold at least one row.
            // The first row's value is written into the compare value as "GetValue(x)".
            List rows = (List)e.getReturnData();
            IClientViewProxy fieldProxy = (IClientViewProxy)this.view.getService(IClientViewProxy.class);
            // let user know the current listfieldkey.
            fieldProxy.setFieldProperty(getKey(), "setCompareValue", String.format("GetValue(%s)",
                ((Map)rows.get(0)).get("value")));
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        // A null or empty selection, as when the list is closed without choosing, leaves the
        // condition unchanged.
        if (rows == null || rows.size() == 0) {
            return;
        }
        // Reverses the action id built in f7Click. For example,
        // "wf_processdefinitioninfo$1$0$task.entityNumber" gives that entity, client type 1, row 0
        // and valueNumber "task.entityNumber".
        String[] actionParts = e.getActionId().split("\\$");
        String entityNumber = actionParts[0];
        boolean isItemBill = false;
        if (WF_PROCESSDEFINITIONINFO.equals(entityNumber)) {
            isItemBill = true;
        }
        int clientType = Integer.parseInt(actionParts[1]);
        int rowIndex = Integer.parseInt(actionParts[2]);
        String valueNumber = actionParts[3];
        // The entity must be a basedata type, or this cast fails.
        BasedataEntityType entityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
        List<Object> pkValues = new ArrayList<Object>();
        List<Map<String, Object>> basedataValueColl = new ArrayList<Map<String, Object>>();
        
        // Choosing a bill type makes the first selected row's number the new entity. Because rows
        // is non-empty at this point, the columns are rebuilt even when that number is unchanged.
        if("task.entityNumber".equalsIgnoreCase(valueNumber) && WfUtils.isNotEmpty(entityNumber)) {
        	String preEntityNumber = WfUtils.isEmpty(this.getEntityNumber())?"":this.getEntityNumber();
        	String entityRealNumber = rows.get(0).getNumber();
        	if (!preEntityNumber.equals(entityRealNumber) || rows.size() > 0) {
        		setEntityIdAndFilters(entityRealNumber, isItemBill, rows.size());
        	}
        }
        // For process bill entities, each entry is built straight from the selected row: its key
        // as a string, its name as alias, and its number.
        if (WF_PROCESSDEFINITIONINFO.equals(entityType.toString())) {
            for (ListSelectedRow row : rows) {
                Map<String, Object> basedataValue = new HashMap<>();
                basedataValue.put("value", String.valueOf((Object)row.getPrimaryKeyValue()));
                basedataValue.put("alias", row.getName());
                basedataValue.put(NUMBER, row.getNumber());
                basedataValueColl.add(basedataValue);
            }
        } else {
            if (rows != null && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    pkValues.add(row.getPrimaryKeyValue());
                }
            }

            // Other entities are loaded in one batch by primary key. value, alias and number are
            // then read from the loaded objects' key, name property and number property.
            Map<Object, DynamicObject> mapObjects = this.getView().getModel()
                .loadReferenceDataBatch(entityType, pkValues.toArray(new Object[0]));
            for (DynamicObject entry : mapObjects.values()) {
                Map<String, Object> basedataValue = new HashMap<String, Object>();
                basedataValue.put("value", String.valueOf((Object)entityType.getPrimaryKey().getValue(entry)));
                String alias = "";
                String entityId =
                    entityType.findProperty(entityType.getNumberProperty()).getValue(entry).toString();
                alias = entityType.findProperty(entityType.getNameProperty()).getValue(entry).toString();
                basedataValue.put("alias", alias);
                basedataValue.put(NUMBER, entityId);
                basedataValueColl.add(basedataValue);
            }
        }
        // clientType, rowIndex and valueNumber echo the lookup's context, so the client's
        // setF7Value fills the same row and value slot.
        Map<String, Object> clientMeta = new HashMap<>();
        clientMeta.put("clientType", clientType);
        clientMeta.put("rowIndex", rowIndex);
        clientMeta.put("value", basedataValueColl);
        clientMeta.put("valueNumber", valueNumber);
        clientViewProxy.invokeControlMethod(key, "setF7Value", clientMeta);
        // Also records the selection in the server-side rows and notifies listeners.
        fireOnConditionChange(rowIndex, valueNumber, basedataValueColl);
    }

    /**
     * 触发条件变化事件
     * @param rowIndex 行号
     * @param valueNumber 值编号
     * @param basedataValueColl 反馈
     */
    @SuppressWarnings("unchecked")
    private void fireOnConditionChange(int rowIndex, String valueNumber,
        List<Map<String, Object>> basedataValueColl) {
        // getValue returns rows with their values under "value". This loop turns them back into
        // the valueType-keyed form that SetValue produces.
        List<Map<String, Object>> value = getValue();

        for (Map<String, Object> itemCon : value) {
            if (!WfUtils.isNullObject(itemCon.get(VALUETYPE))
                && WfUtils.isNotEmptyString(itemCon.get(VALUETYPE))) {
                itemCon.put(itemCon.get(VALUETYPE).toString(), itemCon.remove(VALUEVARIABLE));
            }
        }
        // rowIndex must fall within the current rows, or get throws.
        Map<String, Object> map = value.get(rowIndex);
        if (WfUtils.isNotEmptyString(map.get(VALUETYPE))) {
            // 点击超链接处理value作为key而言
            map.put(map.get(VALUETYPE).toString(), basedataValueColl);
        } else {
            // Without a valueType, the row's value map must exist. The selection is stored in that
            // map under valueNumber, replacing any earlier entry.
            Map<String, Object> valueMap = (Map<String, Object>)map.get(VALUEVARIABLE);
            valueMap.put(valueNumber, basedataValueColl);
        }
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("value", value);
        onConditionChange(data);
    }

    /**
     * 删除所有条件项
     */
    public void deleteAllCondition() {
        // The client clears its rows. Listeners are then notified with a null row list, which is
        // also posted back.
        clientViewProxy.invokeControlMethod(getKey(), "deleteAllCondition", 1);
        LinkedHashMap<Object, Object> data = new LinkedHashMap<>();
        data.put("value", null);
        onConditionChange(data);
    }

    /**
     * 添加一项属性
     */
    @SuppressWarnings("unchecked")
    public void addOneConditionItem() {
        // The client is told to add a row. The matching server row is built from the first filter
        // column so that both sides agree.
        clientViewProxy.invokeControlMethod(getKey(), "addOneCondition", 1);
        List<Map<String, Object>> filterColumns = getFilterColumns();
        List<Map<String, Object>> condValue = getValue();
        if (condValue == null) {
            condValue = new ArrayList<Map<String, Object>>();
        }
        // Existing rows are returned to the valueType-keyed form before the new row is appended.
        for (Map<String, Object> itemCon : condValue) {
            if (!WfUtils.isNullObject(itemCon.get(VALUETYPE))
                && WfUtils.isNotEmptyString(itemCon.get(VALUETYPE))) {
                itemCon.put(itemCon.get(VALUETYPE).toString(), itemCon.remove(VALUEVARIABLE));
            }
        }
        // With no filter columns, no server row is added and no change event fires, even though
        // the client was asked to add a row.
        if (filterColumns != null && filterColumns.size() > 0) {
            Map<String, Object> column = filterColumns.get(0);
            Map<String, Object> valmap = new HashMap<>();
            valmap.put(FIELDNAME, column.get(FIELDNAME));
            Object compareTypes = column.get("compareTypes");
            if (compareTypes != null) {
                List<Map<String, Object>> compareTypeList = (List<Map<String, Object>>)compareTypes;
                // The new row defaults to the id of the column's first compare type.
                valmap.put(COMPARETYPE, compareTypeList.get(0).get("id"));
            }
            valmap.put(LEFTBRACKET, getAddedItem(LEFTBRACKET, column));
            valmap.put(RIGHTBRACKET, getAddedItem(RIGHTBRACKET, column));
            valmap.put(LOGIC, getAddedItem(LOGIC, column));
            // Columns offering commVal start with valueType "commVal" and an empty value. Other
            // columns start with a value map of {fieldName: ""}.
            if (column.get("commVal") != null) {
                valmap.put(WfCondition.VALUETYPE, "commVal");
                valmap.put(WfCondition.VALUEVARIABLE, "");
            } else {
                Map<String, Object> value = new HashMap<>();
                value.put(column.get(FIELDNAME).toString(), "");
                valmap.put(WfCondition.VALUEVARIABLE, value);
            }
            condValue.add(valmap);
            LinkedHashMap<Object, Object> data = new LinkedHashMap<>();
            data.put("value", condValue);
            // 保存条件值
            onConditionChange(data);
        }
    }

    /**
     * 添加条件项
     * @param key key
     * @param column Map
     * @return key对应的value
     */
    private Object getAddedItem(String key, Map<String, Object> column) {
        // The column entry must be a non-empty list of maps. The number of its first option is
        // returned, or null when the key is absent.
        Object obj = column.get(key);
        if (obj != null) {
            List<Map<String, Object>> compareTypeList = (List<Map<String, Object>>)obj;
            return compareTypeList.get(0).get(NUMBER);
        }
        return null;
    }

    /**
     * 将所有后面的条件项都删除
     * @param entityNumber entityNumber
     */
    public void deleteBillType(LinkedHashMap<?, ?> entityNumber) {
        // Acts only when an entity number is cached. It clears that number, then rebuilds and
        // sends the general columns for the cached item-bill flag. It does not change the rows or
        // fire a change event.
        if (WfUtils.isNotEmpty(getEntityNumber())) {

            setEntityNumber("");
            boolean isItemBill = false;
            if ("1".equals(getItemBill())) {
                isItemBill = true;
            } else {
                isItemBill = false;
            }
            setFilterColumns(ConditionRegister.getGeneralConditions(isItemBill));
            clientViewProxy.invokeControlMethod(getKey(), CREATEFILTERCOLUMNS, filterColumns);
        }
    }

    /**
     * Kept per control instance, not in the page cache. Listeners run in the order they were
     * added.
     */
    protected List<ItemClickListener> barItemClickListeners = new ArrayList<>();

    /**
     * 增加自定义按钮或者事件监听
     * @param listener
     */
    public void addCustomListListener(ItemClickListener listener) {
        barItemClickListeners.add(listener);
    }

    /**
     * 条件发生变化。 onconditionchange事件用 参见{@link #fireItemClick(ItemClickEvent)}
     * @param data
     */
    @SuppressWarnings("unchecked")
    public void onConditionChange(LinkedHashMap<?, ?> data) {
        // The "value" entry must be a list of row maps or null. It is posted back before any
        // listener runs.
        Map<String, Object> map = (Map<String, Object>)data;
        List<Map<String, Object>> conditionVal = (List<Map<String, Object>>)map.get("value");
        // 获取到条件后，先后台转成Map保存
        postBack(conditionVal);
        // 触发注册的监听器
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, SerializationUtils.toJsonString(conditionVal),
            "onConditionChange");
        // Every listener's beforeItemClick runs first, and a cancel from any of them means no
        // listener gets itemClick. The event carries the rows as JSON along with
        // "onConditionChange".
        fireBeforeItemClick(evt);
        if (!evt.isCancel()) {
            fireItemClick(evt);
        }
        // The client call to donothing is made whether or not the event was cancelled.
        clientViewProxy.invokeControlMethod(getKey(), "donothing");
    }

    /**
     * 触发点击前事件
     * @param e 当前事件
     */
    private void fireBeforeItemClick(BeforeItemClickEvent e) {
        for (ItemClickListener listener : barItemClickListeners) {
            listener.beforeItemClick(e);
        }
    }

    /**
     * 触发点击事件
     * @param e 当前事件
     */
    private void fireItemClick(ItemClickEvent e) {
        for (ItemClickListener listener : barItemClickListeners) {
            listener.itemClick(e);
        }
    }

    public boolean isNumber(String fieldName) {
        if (WfUtils.isEmpty(fieldName)) {
            return false;
        }
        // The filter columns must be non-null, and each one must have a fieldName.
        List<Map<String, Object>> fieldCoulmns = getFilterColumns();
        for (Map<String, Object> coulmn : fieldCoulmns) {
            String itemName = coulmn.get(FIELDNAME).toString();
            if (fieldName.equals(itemName)) {
                // The first column with a matching name decides the answer. Its fieldType must be
                // an Integer, and it is true only when that type is one of the numeric codes.
                int fieldType = (Integer)coulmn.get("fieldType");
                List<Integer> fieldTypeList = getFiledTypeList();
                if (fieldTypeList.contains(fieldType)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * 判断传入字段是否为布尔型
     * @param fieldName 字段名称
     * @return boolean 是否布尔型
     */
    public boolean isBoolean(String fieldName) {
        if (WfUtils.isEmpty(fieldName)) {
            return false;
        }
        List<Map<String, Object>> columns = getFilterColumns();
        // Unlike isNumber, the scan continues past matching names. Any matching column whose
        // compareGroupID is the string "3" makes the result true.
        for (Map<String, Object> column : columns) {
            String itemName = column.get(FIELDNAME).toString();
            if (fieldName.equals(itemName)) {
                if("3".equals(column.get("compareGroupID"))){
                    // 布尔型
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取字段类型数字类型列表
     * @return List<Integer>
     */
    public List<Integer> getFiledTypeList() {
        // A new list of eight java.sql.Types numeric codes is built on each call, and isNumber
        // checks column field types against it.
        List<Integer> fieldTypeList = new ArrayList<Integer>(8);
        fieldTypeList.add(java.sql.Types.TINYINT);
        fieldTypeList.add(java.sql.Types.SMALLINT);
        fieldTypeList.add(java.sql.Types.INTEGER);
        fieldTypeList.add(java.sql.Types.BIGINT);
        fieldTypeList.add(java.sql.Types.DOUBLE);
        fieldTypeList.add(java.sql.Types.FLOAT);
        fieldTypeList.add(java.sql.Types.DECIMAL);
        fieldTypeList.add(java.sql.Types.NUMERIC);
        return fieldTypeList;
    }
}
