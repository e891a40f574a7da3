/*
 * Runs a dialog where a workflow designer picks one external interface kind (plugin class, script
 * or operation), fills in its value, and gets back a formatted string. initialize first merges an
 * optional "context" map into the custom parameters entityId, types, showButtonPanel and data.
 * afterCreateNewData then reads those parameters: initPage builds the type list and caches a
 * default type, and initData either applies that default or loads a stored JSON value into the
 * fields. Field buttons open child forms whose results come back through closedCallBack, keyed by
 * action id, while propertyChanged and switchType show the panel for the current type. confirm
 * validates the input and then either returns the value (embedded use) or passes it to the parent
 * and closes.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 各种类型的外部接口配置
 */
public class WorkflowExternalInterfacePlugin extends AbstractWorkflowPlugin {
    /**
     * Page cache key for the type chosen in initPage. initData reads it when there is no stored
     * value, and beforeClosed removes it.
     */
    private static final String DEFAULT_TYPE = "defaultType";

    /**
     * 类型
     */
    private static final String FIELD_TYPE = "typefield";

    /**
     * 插件类
     */
    private static final String FIELD_PLUGIN = "pluginfield";

    /**
     * 脚本
     */
    private static final String FIELD_SCRIPT = "scriptfield";

    /**
     * 服务操作
     */
    private static final String FIELD_OPERATION = "operationfield";
    /**
     * 插件参数
     */
    private static final String FIELD_PLUGIN_PARAMS = "pluginparamsfield";

    /**
     * 参数
     */
    private static final String SV_FIELD_PARAMETER = "sv_parameterfield";
    /**
     * 微服务插件类型标识字段
     */
    private static final String FIELD_MICROSERVICE = "microservice";

    /**
     * 面板后缀
     */
    private static final String PANEL_SUFFIX = "panel";

    /**
     * 按钮面板
     */
    private static final String PANEL_BUTTON = "btn_panel";
    /**
     * 确认按钮
     */
    private static final String BUTTON_CONFIRM = "confirmbtn";

    /**
     * 参数面板
     */
    private static final String PARAMETERPANEL = "parameterpanel";

    /**
     * 脚本对话框标识
     */
    private static final String ACTIONID_SCRIPT = "script";

    /**
     * 金蝶脚本对话框标识
     */
    private static final String ACTIONID_KINGSCRIPT = "kingscript";
    /**
     * 操作对话框标识
     */
    private static final String ACTIONID_OPERATION = "operation";

    /**
     * 参数对话框标识
     */
    private static final String ACTIONID_PARAMETER = "parameter";

    /**
     * 国际化名称
     */
    private static final String GLANG_NAME = "glangname";

    /**
     * Custom parameter key under which openKingScript passes the app id found for the bound
     * entity.
     */
    public static final String ENTRY_BIZAPPID_NAME = "bizappid";

    @Override
    public void initialize() {
        super.initialize();
        // 监听点击事件
        addClickListeners(new String[] {BUTTON_CONFIRM});

        // These button listeners send clicks on the script, operation and parameter field buttons
        // to click().
        TextEdit script = (TextEdit)getControl(FIELD_SCRIPT);
        script.addButtonClickListener(this);

        TextEdit operation = (TextEdit)getControl(FIELD_OPERATION);
        operation.addButtonClickListener(this);

        TextEdit parameter = (TextEdit)getControl(SV_FIELD_PARAMETER);
        parameter.addButtonClickListener(this);

        // Must run here, before afterCreateNewData, because initPage and initData read the
        // entityId, types, showButtonPanel and data parameters it writes.
        assimilateParams();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // initPage has to run before initData, because initData reads the default type that
        // initPage puts in the page cache.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        /**
         * 初始化页面
         */
        this.initPage(parameter);

        /**
         * 初始化数据
         */
        this.initData(parameter);

    }

    /**
     * 融合下传统参数
     */
    private void assimilateParams() {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object context = parameter.getCustomParam("context");
        // Only a Map context is merged. Otherwise the caller's own entityId, types,
        // showButtonPanel and data parameters are used as passed.
        if(context instanceof Map) {
            Map<String, Object> extendData = (Map<String, Object>)context;
            if(extendData.get("nodeProperties") != null) {
                Map<String, Object> nodeProperties = (Map<String, Object>)extendData.get("nodeProperties");
                // The first non-empty key wins: service.entityId, then entityId, then entraBillId.
                // For example, {"entityId":"X","entraBillId":"Y"} gives X.
                String entityId = (String)nodeProperties.get("service.entityId");
                if(WfUtils.isEmpty(entityId)) {
                    entityId = (String)nodeProperties.get("entityId");
                }
                if(WfUtils.isEmpty(entityId)) {
                    entityId = (String)nodeProperties.get("entraBillId");
                }
                parameter.setCustomParam("entityId", entityId);
            }
            // types and showButtonPanel are overwritten even when the context map lacks them, in
            // which case they become null.
            parameter.setCustomParam("types", extendData.get("types"));
            parameter.setCustomParam("showButtonPanel", extendData.get("showButtonPanel"));

            // Wraps the flat "value" parameter as {"value": ...} under "data", which is the shape
            // initData reads.
            Map<String, Object> tmp = new HashMap<>();
            tmp.put("value", parameter.getCustomParam("value"));
            parameter.setCustomParam("data", tmp);
        }
    }

    private void initPage(FormShowParameter parameter) {
        /**
         * 是否显示按钮面板
         */
        Object showBtnPanel = parameter.getCustomParam("showButtonPanel");

        /**
         * 获取支持的外部接口的类型
         */
        Object itfTypes = parameter.getCustomParam("types");

        /**
         * 是否显示面板按钮
         */
        if(showBtnPanel instanceof Boolean && (Boolean)showBtnPanel) {
            // The button panel is only ever made visible here. isEmbed reads the same parameter to
            // decide how confirm hands back the result.
            this.getView().setVisible(Boolean.TRUE, PANEL_BUTTON);
        }

        String typesStr;

        /**
         * 初始化类型
         */
        if(itfTypes != null && WfUtils.isNotEmpty((typesStr = itfTypes.toString()))) {
            // The list keeps its input order except that "operation" moves to the front, so
            // "class,operation,script" becomes operation, class, script. Items are trimmed later
            // in getTypeComboItems.
            String[] types = typesStr.split(",");
            LinkedList<String> res = new LinkedList<>();
            for(int i = 0; i < types.length; i++) {
                String type = types[i];
                if("operation".equals(type)) {
                    // 将操作类型放在类型列表的第一个
                    res.add(0, type);
                } else {
                    res.add(type);
                }
            }

            ComboEdit typeSelect = (ComboEdit)this.getControl(FIELD_TYPE);
            typeSelect.setComboItems(getTypeComboItems(res.toArray(new String[0])));

            // 默认显示操作面板
            String type = types[0];
            // The default is the first listed type unless "operation" appears. For example,
            // "script,class" gives script, while "class,operation" gives operation.
            if(typesStr.contains("operation")) {
                type = "operation";
            }
            // When types is missing or blank nothing is cached, so initData gets a null default
            // and getTypePanel falls back to the class panel.
            this.getPageCache().put(DEFAULT_TYPE, type);
        }
    }

    private List<ComboItem> getTypeComboItems(String[] types) {
        List<ComboItem> items = new ArrayList<>(types.length);
        for(String type : types) {
            type = type.trim();
            // Each label comes from ExternalInterfaceType.getTypeName for the trimmed key, and the
            // key itself becomes the item value.
            items.add(new ComboItem(new LocaleString(ExternalInterfaceType.getTypeName(type)), type));
        }
        return items;
    }

    /**
     * 初始化数据
     *
     * @param parameter
     *            参数
     */
    private void initData(FormShowParameter parameter) {
        Object data = null;
        // 尝试获取默认类型值
        String defType = this.getPageCache().get(DEFAULT_TYPE);

        /**
         * 组装数据
         */
        Map<String, Object> map = (Map<String, Object>)parameter.getCustomParam("data");

        // The default type is used when there is no data map, the map is empty or its value is
        // blank. The assignment to data inside the condition supplies the value for the parsing
        // path below.
        if(map == null || map.isEmpty() || WfUtils.isEmptyString((data = map.get("value")))) {
            // 初始化类型
            this.getModel().setValue(FIELD_TYPE, defType);
            // With a null old type, getTypePanel hides "classpanel" first and then shows the new
            // type's panel.
            this.switchType(defType, null);
            this.initMicroService();

            return;
        }

        IDataModel model = this.getModel();
        /**
         * 类型 | 值 | 参数
         */

        HashMap<String, Object> valMap = ExternalInterfaceUtil.castJSONToMap((String)data);
        // The stored value is JSON with type, value and params keys. The type must be present,
        // because a switch on a null String throws NullPointerException.
        String type = (String)valMap.get("type");
        model.setValue(FIELD_TYPE, type);
        Object value = valMap.get("value");
        Object params = valMap.get("params");

        switch (type) {
            // 插件
            case "class" :
                this.setFieldValue(FIELD_PLUGIN, value);
                this.setFieldValue(FIELD_PLUGIN_PARAMS, params);
                // The parsed params may be a List of Maps rather than a JSONArray.
                // getParameterShowText turns either shape into the comma-separated display text.
                this.setFieldValue(SV_FIELD_PARAMETER, this.getParameterShowText(params));
                break;
            // 脚本
            case "script" :
                this.setFieldValue(FIELD_SCRIPT, value);
                break;
            // 操作
            case "operation" :
                this.setFieldValue(FIELD_OPERATION, value);
                break;
            // An unknown type fills no value field but still switches the visible panel below.
            default :
                break;
        }

        this.switchType(type, null);
        this.initMicroService();
    }

    /**
     * 设置字段值
     *
     * @param field
     *            字段
     *
     * @param value
     *            值
     */
    private void setFieldValue(String field, Object value) {
        // A String is stored unchanged, any other non-null value is converted to JSON, and null
        // clears the field.
        String json = null;
        if(value instanceof String) {
            json = value.toString();
        } else if(value != null) {
            json = ExternalInterfaceUtil.castObjectToJSON(value);
        }
        this.getModel().setValue(field, json);
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control)evt.getSource();
        // The key is lower-cased before matching, so every case constant must be lower case.
        String key = ctl.getKey().toLowerCase();
        switch (key) {
            case FIELD_OPERATION :
                this.openOperation();
                break;
            case FIELD_SCRIPT :
                this.openScript();
                break;
            case SV_FIELD_PARAMETER :
                this.openParameter();
                break;
            case BUTTON_CONFIRM :
                // The return value is ignored here. In non-embedded mode confirm itself sends the
                // data to the parent and closes the view.
                this.confirm(getView());
                break;
            default :
                break;
        }
    }

    /**
     * 打开参数
     */
    private void openParameter() {

        // The child form's result comes back to closedCallBack under the "parameter" action id.
        FormShowParameter parameter = this.getShowParameter(ACTIONID_PARAMETER, "wf_extitf_parameter");
        String caption = null;

        // 类型
        String type = (String)this.getModel().getValue(FIELD_TYPE);
        // Only the class type passes current params and a caption. For any other type the child
        // form opens with a null caption and no value.
        if("class".equals(type)) { // 插件
            parameter.setCustomParam("value", this.getModel().getValue(FIELD_PLUGIN_PARAMS));
            caption = ResManager.loadKDString("插件参数", "WorkflowExternalInterfacePlugin_6", "bos-wf-formplugin");
        }
        parameter.setCaption(caption);

        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        parameter.setCustomParam("entityId", entityId);
        this.getView().showForm(parameter);
    }

    /**
     * 打开操作
     */
    private void openOperation() {
        // The current operation plus this form's entityId, operationSingle and optionalActions
        // parameters are passed on unchanged. The result returns under the "operation" action id.
        FormShowParameter parameter = this.getShowParameter(ACTIONID_OPERATION, "wf_extitf_operation");
        parameter.setCustomParam("value", this.getModel().getValue(FIELD_OPERATION));
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        parameter.setCustomParam("entityId", entityId);
        Object operationSingle = this.getView().getFormShowParameter().getCustomParam("operationSingle");
        parameter.setCustomParam("operationSingle", operationSingle);
        parameter.setCustomParam("optionalActions", this.getView().getFormShowParameter().getCustomParam("optionalActions"));
        this.getView().showForm(parameter);
    }

    /**
     * 打开脚本
     */
    private void openScript() {
        // The script button leads to the script manager form, whose result returns under the
        // "kingscript" action id.
        this.openKingScript();
    }

    /**
     * 打开java脚本
     */
    private void openJavaScript() {
        // The result returns under the "script" action id and is stored in the script field as
        // received.
        FormShowParameter parameter = this.getShowParameter(ACTIONID_SCRIPT, "wf_ext_interface_script");
        parameter.setCustomParam("value", this.getModel().getValue(FIELD_SCRIPT));
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        parameter.setCustomParam("entityId", entityId);
        this.getView().showForm(parameter);
    }

    /**
     * 打开金蝶脚本
     */
    public void openKingScript() {

        // Opens modally with a close callback tagged "kingscript", so closedCallBack can tell this
        // result apart.
        FormShowParameter parameter = new FormShowParameter();
        // 表单标识
        parameter.setFormId("wf_script_manager");
        // 设置标题
        parameter.setCaption(ResManager.getLocaleString("脚本编辑器", "WorkflowExternalInterfacePlugin_01", "bos-wf-formplugin").getLocaleValue());
        // 设置打开方式为模态
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置回传监听
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_KINGSCRIPT));

        // 自定义参数实例化的表单id
        parameter.setCustomParam("bizpagenumber", "wms_urchase_order_inh");
        // 脚本引擎类型
        parameter.setCustomParam("engineType", "1");
        // 设置脚本类型
        parameter.setCustomParam("modelType", "WORKFLOW_PLUGIN_MODEL");
        // 过滤的脚本类型
        parameter.setCustomParam("scripttypefilter", "workflow_plugin");
        // 把界面值传递进入
        parameter.setCustomParam("value", this.getModel().getValue(FIELD_SCRIPT));
        // 把当前流程对应的实体id传递进入

        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        parameter.setCustomParam("entityId", entityId);
        // 实体标识归属应用信息
        String appId = getBizAppIdByEntityId(entityId);
        // Without an app id, which includes the case of an empty entityId, an error is shown and
        // the script form is not opened.
        if(StringUtils.isBlank(appId)) {
            // 当前流程绑定单据appId查询不到
            this.getView()
                .showErrMessage(
                    ResManager.getLocaleString("当前流程绑定单据appId查询为空", "WorkflowExternalInterfacePlugin_10", "bos-wf-formplugin").getLocaleValue(), "Error");
            return;
        }
        parameter.setCustomParam(ENTRY_BIZAPPID_NAME, appId);

        this.getView().showForm(parameter);
    }

    private String getBizAppIdByEntityId(String entityId) {
        if(WfUtils.isEmpty(entityId)) {
            return null;
        }
        // Looks up the bizapp column of bos_devportal_unitrelform for the row whose form equals
        // the entity id. It returns null when no row is found.
        DynamicObject dynObj = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp", new QFilter[] {new QFilter("form", "=", entityId)});
        if(null == dynObj)
            return null;
        return dynObj.getString("bizapp");
    }

    /**
     * 确认
     *
     * @param formView
     *            表单视图
     */
    public String confirm(IFormView formView) {
        // A null view falls back to this plugin's own view, so a host form can pass its view to
        // receive the notifications.
        if(formView == null) {
            formView = this.getView();
        }
        String msg = this.validate();
        // Embedded use returns "" on a validation failure and the formatted value on success,
        // sending nothing to the parent. Dialog use always returns null; on success it sends the
        // value to the parent and closes.
        if(this.isEmbed()) {
            if(msg != null) {
                formView.showTipNotification(msg, 3000);
                return "";
            } else {
                return this.getValue();
            }
        } else {
            if(msg != null) {
                formView.showTipNotification(msg, 3000);
            } else {
                formView.returnDataToParent(this.getValue());
                formView.close();
            }
            return null;
        }
    }

    /**
     * 是否内嵌于主界面
     *
     * @return true 表示内嵌到主界面，不含有面板按钮。
     */
    private boolean isEmbed() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object showBtnPanel = parameter.getCustomParam("showButtonPanel");

        // The form counts as embedded unless showButtonPanel is Boolean true. A missing or
        // non-Boolean value therefore means embedded.
        boolean embed = true;
        if(showBtnPanel instanceof Boolean && (Boolean)showBtnPanel) {
            embed = false;
        }
        return embed;
    }

    /**
     * 校验数据
     *
     * @return 返回提示的消息
     */
    private String validate() {
        IDataModel model = getModel();
        String type = (String)model.getValue(FIELD_TYPE);
        String msg = null;

        /*
         * 类型必填
         */
        if(WfUtils.isEmpty(type)) {
            // Returns at most one message, the first rule that fails, and null when valid. An
            // unrecognised type passes with null.
            return ResManager.loadKDString("请选择外部接口类型。", "WorkflowExternalInterfacePlugin_1", "bos-wf-formplugin");
        }
        switch (type) {
            // 类
            case "class" :
                Object plugin = model.getValue(FIELD_PLUGIN);
                // 插件类不能为空
                if(WfUtils.isEmptyString(plugin)) {
                    msg = ResManager.loadKDString("请填写“插件类”。", "WorkflowExternalInterfacePlugin_2", "bos-wf-formplugin");
                } else if(!pathMatch(plugin.toString())) {
                    msg = ResManager.loadKDString("请按要求填写“插件类”。", "WorkflowExternalInterfacePlugin_3", "bos-wf-formplugin");
                }
                break;
            // 脚本
            case "script" :
                if(WfUtils.isEmptyString(model.getValue(FIELD_SCRIPT))) {
                    msg = ResManager.loadKDString("请选择“脚本”。", "WorkflowExternalInterfacePlugin_4", "bos-wf-formplugin");
                }
                break;
            // 操作
            case "operation" :
                if(WfUtils.isEmptyString(model.getValue(FIELD_OPERATION))) {
                    msg = ResManager.loadKDString("请选择“操作”。", "WorkflowExternalInterfacePlugin_5", "bos-wf-formplugin");
                }
                break;
            default :
                break;
        }
        return msg;
    }

    /**
     * 校验插件类路径是否为合法的点分标识符
     */
    private boolean pathMatch(String input) {

        // Rejects word-and-dot input that ends in dots, such as "a.b.". This check is needed
        // because String.split drops trailing empty strings, so "a.b." would otherwise split to a
        // and b and pass.
        if(input.matches("[\\w\\.]+\\.+$")) {
            // 以点结尾的输入（如 xx.xx.、xx.）不合法
            return false;
        }
        // Each dot-separated segment must start with an ASCII letter or underscore. For example,
        // "com.x.Plugin" passes, "com.1x" fails on "1x", and "a..b" fails on its empty segment.
        String regex = "^[a-zA-Z_][a-zA-Z0-9_]*$";
        String[] strs = input.split("\\.");
        for(String str : strs) {
            if(!str.matches(regex)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取值
     */
    private String getValue() {
        // confirm calls this only after validate succeeds, so the type is non-empty there. An
        // unrecognised type returns null.
        IDataModel model = this.getModel();

        // 获取类型
        String type = (String)model.getValue(FIELD_TYPE);
        String value = null;
        switch (type) {
            // 插件
            case "class" :
                String pluginValue = (String)model.getValue(FIELD_PLUGIN);
                String paramsValue = (String)model.getValue(FIELD_PLUGIN_PARAMS);
                // Blank params select the format without params. The microservice flag is cast to
                // Boolean and passed to both formatting calls.
                if(WfUtils.isEmpty(paramsValue)) {
                    value = ExternalInterfaceUtil.getFormattedPluginValue(type, (Boolean)model.getValue(FIELD_MICROSERVICE), pluginValue);
                } else {
                    value = ExternalInterfaceUtil.getFormattedPluginValueWithParams(type, (Boolean)model.getValue(FIELD_MICROSERVICE), pluginValue, paramsValue);
                }
                break;
            // 脚本
            case "script" :
                value = ExternalInterfaceUtil.getFormattedValue(type, (String)model.getValue(FIELD_SCRIPT));
                break;
            // 操作
            case "operation" :
                value = ExternalInterfaceUtil.getFormattedValue(type, (String)model.getValue(FIELD_OPERATION));
                break;
            default :
                break;
        }
        return value;
    }

    /**
     * 属性改变时触发
     *
     * @param e
     *            事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first row of the change set is examined.
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        // 切换类型
        if(FIELD_TYPE.equals(propName)) {
            // 当前显示的面板
            this.switchType((String)newValue, (String)oldValue);
        } else if(SV_FIELD_PARAMETER.equals(propName) && "".equals(newValue)) {// 参数值改变为空时，进行相关值的空处理
            this.getModel().setValue(FIELD_PLUGIN_PARAMS, null);
        }
    }

    /**
     * 切换类型
     *
     * @param newType
     *            新的类型
     * @param oldType
     *            旧的类型
     */
    private void switchType(String newType, String oldType) {
        // Panel keys are type plus "panel", for example "script" gives "scriptpanel". The old
        // panel is hidden before the new one is shown, so the same type is left visible.
        IFormView view = getView();
        // 隐藏旧类型面板
        view.setVisible(Boolean.FALSE, getTypePanel(oldType));
        // 显示当前面板
        view.setVisible(Boolean.TRUE, getTypePanel(newType));

        // 参数是否显示
        if("class".equals(newType) && !hideParameterConfig(view)) {
            // The parameter panel appears only for the class type when hideParameterConfig is not
            // set, and its caption is relabelled for plugin parameters.
            TextEdit parameterfield = (TextEdit)this.getControl(SV_FIELD_PARAMETER);
            parameterfield.setCaption(getLocaleCaption(newType));
            view.setVisible(Boolean.TRUE, PARAMETERPANEL);
        } else {
            view.setVisible(Boolean.FALSE, PARAMETERPANEL);
        }
    }

    /**
     * 参数配置是否隐藏
     */
    private boolean hideParameterConfig(IFormView view) {
        // Parameters are hidden only when hideParameterConfig is Boolean true.
        Object isHideParameterConfig = view.getFormShowParameter().getCustomParam("hideParameterConfig");
        return (isHideParameterConfig instanceof Boolean && (Boolean)isHideParameterConfig);
    }

    /**
     * 国际化时显示标签
     */
    private LocaleString getLocaleCaption(String newType) {
        // Returns null for any type other than class, but switchType calls it only for class.
        LocaleString caption = null;
        // 当类型是为插件
        if("class".equals(newType)) {
            caption = new LocaleString(ResManager.loadKDString("插件参数：", "WorkflowExternalInterfacePlugin_7", "bos-wf-formplugin"));
        }
        return caption;
    }

    /**
     * 初始化是否微服务插件类型标识
     */
    private void initMicroService() {
        // The microservice flag is set to true only when the parent form is wf_validationplugin.
        // Otherwise it keeps the model's value.
        IFormView parentView = this.getView().getParentView();
        if(parentView != null && "wf_validationplugin".equals(parentView.getFormShowParameter().getFormId())) {
            this.getModel().setValue(FIELD_MICROSERVICE, true);
        }
    }

    /**
     * 按类型获取面板名称
     *
     * @param type
     *            类型
     */
    private String getTypePanel(String type) {
        // A null or empty type maps to the class panel, so null gives "classpanel".
        if(WfUtils.isEmpty(type)) {
            type = "class";
        }
        return String.format("%s%s", type, PANEL_SUFFIX);
    }

    /**
     * 回调
     *
     * @param evt
     *            参数
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // A null result leaves every field untouched.
        if(returnData == null) {
            return;
        }

        // 脚本
        if(ACTIONID_SCRIPT.equals(actionId)) {
            this.getModel().setValue(FIELD_SCRIPT, returnData);
        }
        // 服务操作
        else if(ACTIONID_OPERATION.equals(actionId)) {
            this.getModel().setValue(FIELD_OPERATION, returnData);
        }
        // 统一参数
        else if(ACTIONID_PARAMETER.equals(actionId)) {
            // A result that is not a JSONArray stores "" as the params. The display text is
            // derived from the same result.
            String params = returnData instanceof JSONArray ? ((JSONArray)returnData).toJSONString() : "";
            this.getModel().setValue(FIELD_PLUGIN_PARAMS, params);
            this.getModel().setValue(SV_FIELD_PARAMETER, getParameterShowText(returnData));
        }
        // 金蝶脚本
        else if(ACTIONID_KINGSCRIPT.equals(actionId)) {
            // The result is round-tripped through JSON into a JSONObject. An empty object clears
            // the script field; otherwise the object is stored.
            String jsonStr = JSONObject.toJSONString(returnData);
            if(JSONObject.parseObject(jsonStr).isEmpty()) {
                this.getModel().setValue(FIELD_SCRIPT, null);
            } else {
                this.getModel().setValue(FIELD_SCRIPT, JSONObject.parseObject(jsonStr));
            }
        }
    }

    private String getParameterShowText(Object returnData) {
        // Names are shown in the request language, falling back to the glangname entry. For
        // example, two params named A and B give "A,B".
        String lang = RequestContext.get().getLang().toString();

        StringBuilder showTextStr = new StringBuilder();
        if(returnData instanceof JSONArray) {

            JSONArray params = (JSONArray)returnData;

            // A JSONArray that is empty gives "", and one whose joined text is empty gives null.
            if(params != null && !params.isEmpty()) {

                int size = params.size();
                for(int i = 0; i < size; i++) {
                    JSONObject param = params.getJSONObject(i);
                    ILocaleString localeName = (ILocaleString)param.get("name");
                    showTextStr.append(localeName.get(lang) != null ? localeName.get(lang) : param.get(GLANG_NAME));
                    if(i < size - 1) {
                        showTextStr.append(",");
                    }
                }
                return "".equals(showTextStr.toString()) ? null : showTextStr.toString();
            } else {
                return "";
            }
        } else if(returnData instanceof java.util.List) {
            // For a List, non-Map entries add no name, and an empty or null list gives null. Any
            // type other than JSONArray or List gives null.
            List paramsList = (List)returnData;
            if(WfUtils.isNotEmptyForCollection(paramsList)) {
                int size = paramsList.size();
                for(int i = 0; i < size; i++) {
                    Object object = paramsList.get(i);
                    if(object instanceof java.util.Map) {
                        Map<String, String> localeName = (Map<String, String>)((Map)object).get("name");
                        showTextStr.append(localeName.get(lang) != null ? localeName.get(lang) : ((Map)object).get(GLANG_NAME));
                        if(i < size - 1) {
                            showTextStr.append(",");
                        }
                    }
                }
                return showTextStr.toString();
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * 重置
     */
    public void reset() {
        // Clears only the three value fields, leaving the type, the plugin params and the
        // microservice flag as they are.
        IDataModel model = this.getModel();
        model.setValue(FIELD_PLUGIN, null);
        model.setValue(FIELD_SCRIPT, null);
        model.setValue(FIELD_OPERATION, null);
    }

    /**
     * 关闭前清理默认类型缓存
     *
     * @param e
     *            参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Removes the cached default type when the form closes.
        this.getPageCache().remove(DEFAULT_TYPE);
    }
}
