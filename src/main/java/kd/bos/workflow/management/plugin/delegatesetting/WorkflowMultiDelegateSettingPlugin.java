/*
 * Form plugin for batch creation of delegation settings. The user picks an assignor, a trustee, a
 * scope and a period, then fills either a process grid or a bill grid through modal pickers. Each
 * picker reports back through closedCallBack, which writes the returned data into the grid or into
 * its first selected row. OK validates the head fields and sends everything to
 * RepositoryService.batchDelegationSettings, hands a result map to the parent view, logs the
 * operation and closes. The page cache carries shared state: isConfirm suppresses the
 * unsaved-changes prompt, processEntryEntityIds holds the chosen process definition ids for the
 * next picker, and isLatestVersion is read when rows are filled.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.task.delegatesetting.DelegateScopeEnum;
import kd.bos.workflow.management.plugin.util.DelegateSettingUtil;
import kd.bos.workflow.monitor.plugin.WorkflowUserUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 批量新建委托表单插件
 */
public class WorkflowMultiDelegateSettingPlugin extends AbstractWorkflowPlugin {

    /**
     * 委托节点与委托条件按钮
     */
    private static final String PROCESS_DELEGATENODE = "process_delegatenode", PROCESS_CONDITION = "process_condition", BILL_CONDITION = "bill_condition";

    /**
     * Keys of the two entry grids; confirm submits only one of them, depending on the scope value.
     */
    private static final String PROCESSENTRYENTITY = "processentryentity", BILLENTRYENTITY = "billentryentity";

    /**
     * 添加单据实体与流程实体按钮
     */
    private static final String ADDPROCESS = "addprocess", ADDBILL = "addbill";

    /**
     * Per-row fields that show the number and name of each selected process definition or bill
     * entity.
     */
    private static final String PROCESS_NUMBER = "process_number", PROCESS_NAME = "process_name", BILL_NUMBER = "bill_number", BILL_NAME = "bill_name";

    /**
     * Bill row field holding the dentityid looked up in updateEntraBill; the rule editor later
     * receives it as entityId.
     */
    private static final String ENTRABILLID = "entrabillid";

    /**
     * Per-row rule fields: the delegaterule field holds the whole rule map as JSON, the expression
     * field holds its expression or plugin text, and the showtext field holds the multilingual
     * display text.
     */
    private static final String BILL_DELEGATERULE = "bill_delegaterule", PROCESS_DELEGATERULE = "process_delegaterule", BILL_DELEGATEEXPRESSION = "bill_delegateexpression", PROCES_DELEGATEEXPRESSION = "proces_delegateexpression", BILL_DELERULESHOWTEXT = "bill_deleruleshowtext", PROCESS_DELERULESHOWTEXT = "process_deleruleshowtext";

    /**
     * Process row field with the definition id, used for the node picker, the version query, the
     * rule editor's entity lookup and the rebuilt id cache.
     */
    private static final String PROCESSDEFINITIONID = "processdefinitionid";

    /**
     * 委托节点id与名称
     */
    private static final String DELEGATENODEID = "delegatenodeid", DELEGATENODENAME = "delegatenodename";
    /**
     * 确定 取消按钮
     */
    private static final String BTNOK = "btnok", BTNCANCEL = "btncancel";

    /**
     * ASSIGNORID, TRUSTEEID and SCOPE are head fields; NUMBER is both the key in bill picker
     * results and the queried column name.
     */
    private static final String ASSIGNORID = "assignorid", TRUSTEEID = "trusteeid", SCOPE = "scope", NUMBER = "number";

    /**
     * Page-cache flag; when it holds "true", beforeClosed lets the form close without asking about
     * unsaved changes.
     */
    private static final String ISCONFIRM = "isConfirm";

    /**
     * 流程表体中新建的流程id集合的缓存
     */
    private static final String PROCESSENTRYENTITYIDS = "processEntryEntityIds";

    /**
     * Hooks up all button clicks and sets the user F7 filters before the user can open any picker.
     */
    @Override
    public void registerListener(EventObject e) {
        // Every button registered here is dispatched by its key in click.
        this.addClickListeners(ADDPROCESS, ADDBILL, PROCESS_DELEGATENODE, PROCESS_CONDITION, BILL_CONDITION, BTNOK, BTNCANCEL);
        showUsersAddCustomParam();
    }

    /**
     * Limits both user pickers through the shared helper, and also filters the trustee picker when
     * the parent view is the message center.
     */
    private void showUsersAddCustomParam() {

        // Same keys as ASSIGNORID and TRUSTEEID.
        String[] fieldkeys = {"assignorid", "trusteeid"};
        //默认添加仅考虑开启用户
        WorkflowUserUtil.showUsersAddCustomParam(this.getView(), fieldkeys);
        //如果从消息中心打开的页面，还要考虑被委托人的授权
        if (DelegateSettingUtil.isOpenFromMessageCenter(this.getView().getParentView())) {
            BasedataEdit bosUserF7 = (BasedataEdit) this.getControl("trusteeid");
            // When no extra person filters come back, return leaves the trustee picker with only
            // the default filter.
            List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
            if (null == qFilters || qFilters.isEmpty()) {
                return;
            }
            bosUserF7.setQFilters(qFilters);
        }
    }

    /**
     * From the message center, the assignor is fixed to the current user and the two option
     * captions are reworded in the first person.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //如果是从消息中心打开此页面，委托人为当前用户，并调整选项标题

        if (DelegateSettingUtil.isOpenFromMessageCenter(this.getView().getParentView())) {
            // The field is disabled so the user cannot replace the assignor that is set on the
            // next line.
            this.getView().setEnable(Boolean.FALSE, new String[]{"assignorid"});
            this.getModel().setValue("assignorid", WfUtils.getCurrentUser());

            FieldEdit sendMsg = (FieldEdit) this.getControl("sendmsgtoassignor");
            sendMsg.setCaption(new LocaleString(ResManager.loadKDString("委托的任务被处理后通知我", "WorkflowDelegateSettingPlugin_6", "bos-wf-formplugin", new Object[]{})));
            FieldEdit receTask = (FieldEdit) this.getControl("receivetodotask");
            receTask.setCaption(new LocaleString(ResManager.loadKDString("委托期间我接收任务", "WorkflowDelegateSettingPlugin_8", "bos-wf-formplugin", new Object[]{})));
        }


    }

    @Override
    public void click(EventObject evt) {
        // The control key picks the action; the condition and node buttons pass their own key on
        // as the callback id that closedCallBack switches on.
        String key = ((Control) (evt.getSource())).getKey();
        switch (key) {
            case PROCESS_DELEGATENODE:
                showDelegateNode(key);
                break;
            case PROCESS_CONDITION:
                // The same helper serves both grids; only the button key, the grid key and the
                // rule field key change.
                showBillList(PROCESS_CONDITION, PROCESSENTRYENTITY, PROCESS_DELEGATERULE);
                break;
            case BILL_CONDITION:
                showBillList(BILL_CONDITION, BILLENTRYENTITY, BILL_DELEGATERULE);
                break;
            case ADDPROCESS:
                showProcessList();
                break;
            case ADDBILL:
                showBillList();
                break;
            case BTNOK:
                this.confirm();
                break;
            case BTNCANCEL:
                this.getView().close();
                break;

        }
    }

    /**
     * Unless isConfirm is "true", any model change cancels the close and asks first; a Yes answer
     * comes back through confirmCallBack.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);
        if (!Boolean.parseBoolean(this.getPageCache().get(ISCONFIRM))) {
            boolean isChanged = this.getModel().getDataChanged();
            if (isChanged) {
                ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "WorkflowMultiDelegateSettingPlugin_4", "bos-wf-formplugin", new Object[]{}));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "WorkflowMultiDelegateSettingPlugin_5", "bos-wf-formplugin", new Object[]{}));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到有更改内容，若不保存，将丢失这些更改。是否直接退出？", "WorkflowMultiDelegateSettingPlugin_3", "bos-wf-formplugin", new Object[]{});
                // The regex matches the literal backslash-r-backslash-n characters in the resource
                // text and turns them into a real line break.
                msg = WfUtils.isNotEmpty(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmListener, btnNameMaps);

                // Without this cancel the form would close before the user answers the prompt.
                e.setCancel(true);
            }
        }

    }

    /**
     * Only Yes on "continue_close" acts: it sets the flag and closes again, and beforeClosed then
     * lets the close through. Cancel ("返回编辑") leaves the form open for editing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            if ("continue_close".equals(callBackId)) {
                this.getPageCache().put(ISCONFIRM, "true");
                this.getView().close();
            }
        }
    }

    /**
     * Checks run in order: assignor, trustee, different persons, period set, start not in the
     * past, non-empty list. The first failure shows a message and returns with the form still
     * open.
     */
    private void confirm() {

        DynamicObject assignor = (DynamicObject) this.getModel().getValue(ASSIGNORID);
        DynamicObject trustee = (DynamicObject) this.getModel().getValue(TRUSTEEID);
        String scope = (String) this.getModel().getValue(SCOPE);
        Date startTime = (Date) this.getModel().getValue("starttime");
        Date endTime = (Date) this.getModel().getValue("endtime");

        if (assignor == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择委托人。", "WorkflowDelegateSettingPlugin_0", "bos-wf-formplugin", new Object[]{}));
            return;
        }

        if (trustee == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“受托人”。", "WorkflowDelegateSettingPlugin_1", "bos-wf-formplugin", new Object[]{}));
            return;
        }
        // Both primary keys are cast to Long before the equality check.
        Long assignorId = (Long) assignor.getPkValue();
        Long trusteeId = (Long) trustee.getPkValue();
        if (assignorId.equals(trusteeId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("委托人和受托人不能是同一个人。", "WorkflowDelegateSettingPlugin_2", "bos-wf-formplugin", new Object[]{}));
            return;
        }

        if (startTime == null || endTime == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“委托期间”。", "WorkflowDelegateSettingPlugin_3", "bos-wf-formplugin", new Object[]{}));
            return;
        }

        // Compared in milliseconds against WfUtils.now(), so a start even 1 ms in the past is
        // rejected.
        if (startTime.getTime() < WfUtils.now().getTime()) {
            this.getView().showErrorNotification(ResManager.loadKDString("“委托期间”的“开始时间”不得早于当前时间。", "WorkflowDelegateSettingPlugin_7", "bos-wf-formplugin", new Object[]{}));
            return;
        }
        // Scope "2" submits the bill grid and "1" the process grid; any other scope keeps this
        // empty collection, which leads to the empty-list message.
        DynamicObjectCollection entryEntityData = new DynamicObjectCollection();
        if ("2".equals(scope)) {
            entryEntityData = this.getModel().getEntryEntity(BILLENTRYENTITY);
        } else if ("1".equals(scope)) {
            entryEntityData = this.getModel().getEntryEntity(PROCESSENTRYENTITY);
        }

        if (entryEntityData == null || entryEntityData.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("委托列表不能为空。", "WorkflowDelegateSettingPlugin_9", "bos-wf-formplugin", new Object[]{}));
            return;
        }

        Boolean sendMsgToassignor = (Boolean) this.getModel().getValue("sendmsgtoassignor");
        Boolean receiveTodotTask = (Boolean) this.getModel().getValue("receivetodotask");
        Map<String, String> resultMap = new HashMap<>();
        //批量委托设置
        try {
            // Exceptions are caught, so the dialog still returns a result and closes when saving
            // fails.
            getRepositoryService().batchDelegationSettings(assignor, trustee, scope, startTime, endTime, sendMsgToassignor, receiveTodotTask, entryEntityData);
            resultMap.put("succeed", "true");
            resultMap.put("message", ResManager.loadKDString("保存成功。", "WorkflowMultiDelegateSettingPlugin_1", "bos-wf-formplugin", new Object[]{}));
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            resultMap.put("succeed", "false");
            // The format inserts the exception message into the localized "save failed" text.
            resultMap.put("message", String.format(ResManager.loadKDString("保存失败，原因:%s", "WorkflowMultiDelegateSettingPlugin_2", "bos-wf-formplugin", new Object[]{}), e.getMessage()));
        }

        // The parent gets succeed as "true" or "false" plus a localized message.
        this.getView().returnDataToParent(resultMap);
        //增加操作日志
        WfUtils.addOpLog("wf_delegatesetting", "adddonothing", ResManager.getLocaleString("批量新增委托", "WorkflowMultiDelegateSettingPlugin_6", "bos-wf-formplugin").getLocaleValue_zh_CN(), new MultiLangEnumBridge("批量新增委托成功", "WorkflowMultiDelegateSettingPlugin_7", "bos-wf-formplugin"));
        // Set before close so beforeClosed skips the unsaved-changes prompt.
        this.getView().getPageCache().put(ISCONFIRM, "true");
        this.getView().close();

    }

    /**
     * Opens the node picker for the first selected process row; a selected row is required, since
     * rows[0] is read directly.
     */
    private void showDelegateNode(String key) {
        Map<String, Object> params = new HashMap<>(); // 自定义参数
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PROCESSENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        Long processDefinitionId = (Long) entryGrid.getModel().getValue(PROCESSDEFINITIONID, rows[0]);

        // The definition id and any existing node id go to the picker only when present, so it can
        // work on the right process and show the current choice.
        if (WfUtils.isNotEmpty(processDefinitionId)) {
            params.put("procDefId", processDefinitionId);
        }

        String delegateNodeId = (String) entryGrid.getModel().getValue(DELEGATENODEID, rows[0]);
        if (!WfUtils.isEmpty(delegateNodeId)) {
            params.put("delegateNodeId", delegateNodeId);
        }
        // The button key is passed along with the form id; closedCallBack handles the
        // PROCESS_DELEGATENODE action.
        this.showForm(key, "wf_delegatenode", params);
    }

    /**
     * Only users whose base type is known and is not 200 can open the process picker.
     */
    private void showProcessList() {
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Long, Integer> userBaseTypeByIds = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(currUserId));
        if (userBaseTypeByIds != null && userBaseTypeByIds.size() > 0) {
            // If the map has entries but none for this user, the check passes and the picker
            // opens.
            if (userBaseTypeByIds.get(currUserId) != null && userBaseTypeByIds.get(currUserId).equals(200)) {
                this.getView().showTipNotification(ResManager.loadKDString("您不是内部人员，无法使用该功能。", "WorkflowDelegateSettingPlugin_11", "bos-wf-formplugin", new Object[]{}));
                return;
            }
            // Modal multi-select lookup of process definitions, 1060x680 px, reporting back under
            // ADDPROCESS.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("wf_delegaprocdef");
            parameter.setCloseCallBack(new CloseCallBack(this, ADDPROCESS));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("680px");
            styleCss.setWidth("1060px");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.setShowTitle(false);
            parameter.setShowClose(true);
            Map<String, Object> customParamMap = new HashMap<>();
            customParamMap.put("isMultiSelect", true);
            customParamMap.put("isLookUp", true);
            customParamMap.put("hideHyperlink", "true");

            // Passes the JSON id array cached by updateEntraProcess or afterDoOperation; it is
            // null before the first pick and "" after all process rows are deleted.
            customParamMap.put("selectedRows", this.getPageCache().get(PROCESSENTRYENTITYIDS));
            customParamMap.put("isLatestVersion", this.getPageCache().get("isLatestVersion"));
            customParamMap.put("isOnlyShowAuditFlow", true);
            parameter.setCustomParams(customParamMap);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。", "UserShowFormUtil_1", "bos-wf-formplugin", new Object[]{}));
            return;
        }
    }

    /**
     * Same user-type check as showProcessList, then opens the entity selector limited to entity
     * numbers that have processes, with multi-select, reporting back under ADDBILL.
     */
    private void showBillList() {

        long currUserId = RequestContext.get().getCurrUserId();
        Map<Long, Integer> userBaseTypeByIds = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(currUserId));
        if (userBaseTypeByIds != null && userBaseTypeByIds.size() > 0) {
            if (userBaseTypeByIds.get(currUserId) != null && userBaseTypeByIds.get(currUserId).equals(200)) {
                this.getView().showTipNotification(ResManager.loadKDString("您不是内部人员，无法使用该功能。", "WorkflowDelegateSettingPlugin_11", "bos-wf-formplugin", new Object[]{}));
                return;
            }
            RepositoryService service = this.getRepositoryService();
            Set<String> entityNumbers = service.getProcessEntityNumbers();
            Map<String, Object> params = new HashMap<>(); // 自定义参数
            params.put("NodeEntityNumbers", entityNumbers);
            params.put("isMultiSelect", true);

            DesignerModelUtil.openSelectEntitiesPageByCunstomerParams(this.getView(), this, ADDBILL, params);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。", "UserShowFormUtil_1", "bos-wf-formplugin", new Object[]{}));
            return;
        }

    }

    /**
     * A picker closed without returning data leaves the form unchanged; otherwise the action id
     * picks the update routine.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        switch (actionId) {
            case ADDBILL:
                updateEntraBill(returnData);
                break;
            case ADDPROCESS:
                updateEntraProcess(returnData);
                break;
            // Both condition buttons share one routine, which uses the action id to choose the
            // grid.
            case BILL_CONDITION:
            case PROCESS_CONDITION:
                updateDelegateRule(returnData, actionId);
                break;
            case PROCESS_DELEGATENODE:
                updateDelegateNode(returnData);
                break;
        }
    }

    /**
     * Expects a map with the node id and a language-to-text map for the node name, and writes them
     * to the first selected process row.
     */
    private void updateDelegateNode(Object returnData) {

        if (returnData instanceof Map) {

            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PROCESSENTRYENTITY);
            IDataModel model = entryGrid.getModel();
            int[] rows = entryGrid.getSelectRows();
            Map<String, Object> delegateNode = (HashMap) returnData;

            String delegateNodeId = (String) delegateNode.get(DELEGATENODEID);
            model.setValue(DELEGATENODEID, delegateNodeId, rows[0]);
            // 处理设置名称
            Map<String, String> delegateNodeNameMap = (Map<String, String>) delegateNode.get(DELEGATENODENAME);
            // The name is stored as multilingual text, while the button field gets only its text
            // in the current language.
            LocaleString delegateNodeName = LocaleString.fromMap(delegateNodeNameMap);
            model.setValue(DELEGATENODENAME, delegateNodeName, rows[0]);
            model.setValue(PROCESS_DELEGATENODE, delegateNodeName.getLocaleValue(), rows[0]);

        }
    }

    /**
     * An empty map means the editor cleared the rule, so every rule field of the selected row is
     * emptied; otherwise the routine gets the matching grid's field keys.
     */
    private void updateDelegateRule(Object returnData, String actionId) {

        if (returnData instanceof Map) {

            Map<String, Object> delegateRuleMap = (Map<String, Object>) returnData;
            if (delegateRuleMap.isEmpty()) {
                emptyDelegateRule(actionId);
            } else {
                if (BILL_CONDITION.equals(actionId)) {
                    setDelegateRuleValue(delegateRuleMap, BILLENTRYENTITY, BILL_DELEGATERULE, BILL_CONDITION, BILL_DELERULESHOWTEXT, BILL_DELEGATEEXPRESSION);
                } else if (PROCESS_CONDITION.equals(actionId)) {
                    setDelegateRuleValue(delegateRuleMap, PROCESSENTRYENTITY, PROCESS_DELEGATERULE, PROCESS_CONDITION, PROCESS_DELERULESHOWTEXT, PROCES_DELEGATEEXPRESSION);
                }
            }

        }
    }

    /**
     * Stores the rule map as JSON in the first selected row; showBillList reads it back to prefill
     * the editor.
     */
    private void setDelegateRuleValue(Map<String, Object> delegateRuleMap, String entyrEntityKey, String delegateRuleKey, String conditionKey, String deleRuleShowTextKey, String delegateExpressionKey) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entyrEntityKey);
        int[] rows = entryGrid.getSelectRows();
        entryGrid.getModel().setValue(delegateRuleKey, SerializationUtils.toJsonString(delegateRuleMap), rows[0]);
        //设置节点委托规则条件按钮文本
        Object delegateRuleShowText = delegateRuleMap.get("showtext");
        if (delegateRuleShowText != null) {
            // showtext is a map keyed by language code; the entry for the request language becomes
            // the button text.
            String lang = RequestContext.get().getLang().toString();
            Map<String, Object> ruleShowTextMap = (Map<String, Object>) delegateRuleShowText;
            String svDelegateRule = (String) ruleShowTextMap.get(lang);
            this.getModel().setValue(conditionKey, svDelegateRule);
            ILocaleString deleRuleShowText = new LocaleString();
            // Null entries are skipped, so only languages that have text get an item in the
            // LocaleString.
            for (Map.Entry<String, Object> entry : ruleShowTextMap.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    deleRuleShowText.setItem(entry.getKey(), value.toString());
                }
            }
            entryGrid.getModel().setValue(deleRuleShowTextKey, deleRuleShowText, rows[0]);
        }

        //设置委托表达式
        String delegateExpression = (String) delegateRuleMap.get("expression");
        // Falls back to the plugin value when the expression is empty; for example,
        // {"expression":"","plugin":"p1"} stores "p1".
        if (WfUtils.isEmpty(delegateExpression)) {
            delegateExpression = (String) delegateRuleMap.get("plugin");
        }
        entryGrid.getModel().setValue(delegateExpressionKey, delegateExpression, rows[0]);
    }


    /**
     * Clears the button text, rule JSON, expression and show text of the first selected row in the
     * grid named by actionId.
     */
    private void emptyDelegateRule(String actionId) {
        if (BILL_CONDITION.equals(actionId)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(BILLENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            int row = rows[0];
            this.getModel().setValue(BILL_CONDITION, null, row);
            this.getModel().setValue(BILL_DELEGATERULE, null, row);
            this.getModel().setValue(BILL_DELEGATEEXPRESSION, null, row);
            this.getModel().setValue(BILL_DELERULESHOWTEXT, null, row);
        } else if (PROCESS_CONDITION.equals(actionId)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PROCESSENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            int row = rows[0];
            this.getModel().setValue(PROCESS_DELEGATERULE, null, row);
            this.getModel().setValue(PROCESS_CONDITION, null, row);
            this.getModel().setValue(PROCESS_DELERULESHOWTEXT, null, row);
            this.getModel().setValue(PROCES_DELEGATEEXPRESSION, null, row);

        }
    }

    /**
     * Replaces the whole process grid with the picker's selection, so node and rule settings on
     * earlier rows are dropped with them.
     */
    private void updateEntraProcess(Object returnData) {

        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;

        // Filled in row order and cached as JSON so the next picker shows the same rows as
        // selected.
        Long[] ids = new Long[selectedRows.size()];

        IDataModel model = this.getModel();
        model.deleteEntryData(PROCESSENTRYENTITY);
        // Row writes happen between beginInit and endInit, and updateView then refreshes the grid
        // once.
        model.beginInit();
        model.batchCreateNewEntryRow(PROCESSENTRYENTITY, selectedRows.size());

        //存放流程模板id相应的版本,key流程模板id,value版本号
        Map<Long, String> versionMap = new HashMap<>(selectedRows.size());
        //存放流程模板id相应流程表体索引,key流程模板id,value流程表体索引
        Map<Long, Integer> idMap = new HashMap<>(selectedRows.size());

        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);

            String number = selectedRow.getNumber();
            String name = selectedRow.getName();
            ids[i] = (Long) selectedRow.getPrimaryKeyValue();
            Long proDefId = (Long) selectedRow.getPrimaryKeyValue();

            idMap.put(proDefId, i);
            model.setValue(PROCESS_NUMBER, number, i);
            model.setValue(PROCESS_NAME, name, i);
            model.setValue(PROCESSDEFINITIONID, proDefId, i);
            // Boolean.valueOf of a missing cache entry gives false.
            model.setValue("islatestversion", Boolean.valueOf(this.getPageCache().get("isLatestVersion")), i);

        }
        this.getPageCache().put(PROCESSENTRYENTITYIDS, SerializationUtils.toJsonString(ids));
        //获取版本
        DynamicObjectCollection processDefinitionDyna = QueryServiceHelper.query("wf_processdefinition", "id,version", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject processDefinition : processDefinitionDyna) {
            versionMap.put(processDefinition.getLong("id"), processDefinition.getString("version"));
        }
        //设置版本
        Boolean isLatestVersion = Boolean.valueOf(this.getPageCache().get("isLatestVersion"));
        for (ListSelectedRow selectedRow : selectedRows) {
            String version = "";
            Long proDefId = (Long) selectedRow.getPrimaryKeyValue();
            Integer i = idMap.get(proDefId);
            // With isLatestVersion false, definition 101 at version "3" gets "3"; with true, the
            // row keeps "".
            if (!isLatestVersion) {
                version = versionMap.get(proDefId);
            }
            model.setValue("version", version, i);
        }
        model.endInit();
        this.getView().updateView(PROCESSENTRYENTITY);
    }

    /**
     * Expects a list of maps with number and name. It resolves each number to a dentityid through
     * one bos_entityobject query, then rebuilds the bill grid.
     */
    private void updateEntraBill(Object returnData) {

        if (returnData instanceof List) {

            List<Map<String, String>> selectedRows = (List<Map<String, String>>) returnData;
            List<String> numbers = new ArrayList<>(selectedRows.size());
            for (Map<String, String> selectedRow : selectedRows) {
                String number = selectedRow.get(NUMBER);
                numbers.add(number);
            }

            DynamicObjectCollection entityObjects = QueryServiceHelper.query("bos_entityobject", "number,dentityid",
                    new QFilter[]{new QFilter(NUMBER, "in", numbers)});
            Map<String, String> numberDentityMap = new HashMap<>(entityObjects.size());

            for (DynamicObject entityObject : entityObjects) {
                String dentityid = entityObject.getString("dentityid");
                String number = entityObject.getString(NUMBER);
                numberDentityMap.put(number, dentityid);
            }

            IDataModel model = this.getModel();
            model.deleteEntryData(BILLENTRYENTITY);
            model.beginInit();
            model.batchCreateNewEntryRow(BILLENTRYENTITY, selectedRows.size());

            for (int i = 0; i < selectedRows.size(); i++) {

                Map<String, String> selectedRow = selectedRows.get(i);

                String number = selectedRow.get(NUMBER);
                String name = selectedRow.get("name");
                // A number missing from the query result leaves a null id on its row.
                String id = numberDentityMap.get(number);

                model.setValue(BILL_NUMBER, number, i);
                model.setValue(BILL_NAME, name, i);
                model.setValue(ENTRABILLID, id, i);

            }
            model.endInit();
            this.getView().updateView(BILLENTRYENTITY);

        }
    }

    /**
     * Opens the condition-rule editor for the first selected row, prefilled with the row's stored
     * rule JSON, and reports back under actionId.
     */
    private void showBillList(String actionId, String entryEntityKey, String delegateRuleKey) {

        EntryGrid entryGrid = null;
        String delegateRule = null;
        int[] rows = null;
        JSONObject conditionRule = null;

        entryGrid = (EntryGrid) this.getView().getControl(entryEntityKey);
        rows = entryGrid.getSelectRows();
        //条件规则数据
        delegateRule = (String) entryGrid.getModel().getValue(delegateRuleKey, rows[0]);
        if (!WfUtils.isEmpty(delegateRule)) {
            conditionRule = SerializationUtils.fromJsonString(delegateRule, JSONObject.class);
        }

        // The context tells the editor to build a delegate-setting rule for the "rule" property.
        String typeStr = ConditionalRuleType.DELEGATESETTINGRULE.toString();
        Map<String, Object> context = new HashMap<>();
        context.put("type", typeStr);
        context.put("property", "rule");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("context", context);
        customParams.put("value", conditionRule != null ? conditionRule.toJSONString() : null);
        customParams.put("openType", "billRule");
        String scope = (String) this.getModel().getValue(SCOPE);
        // For process scope, the bill entity comes from the definition's entrabillid; if no
        // definition is found, no entity id or number is passed.
        if (DelegateScopeEnum.PROCESS.getNumber().equals(scope)) {
            Long proDefId = (Long) entryGrid.getModel().getValue(PROCESSDEFINITIONID, rows[0]);
            QFilter[] filters = {new QFilter("id", "=", proDefId)};
            DynamicObject procDef = BusinessDataServiceHelper.loadSingle("wf_processdefinition", "entrabillid", filters);
            if (procDef != null) {
                DynamicObject procEntraBill = procDef.getDynamicObject("entrabillid");
                customParams.put("entityId", procEntraBill.getPkValue());
                customParams.put("entityNumber", procEntraBill.get(NUMBER));
            }
        } else if (DelegateScopeEnum.ENTRABILL.getNumber().equals(scope)) {
            // For bill scope, the entity id and number come straight from the selected bill row.
            customParams.put("entityId", String.valueOf(entryGrid.getModel().getValue(ENTRABILLID, rows[0])));
            customParams.put("entityNumber", entryGrid.getModel().getValue(BILL_NUMBER, rows[0]));
        }

        String typeName = ConditionalRuleType.getTypeName(typeStr);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.setFormId("wf_conditionrule_update");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setCaption(typeName);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * When the user empties a button-text field, the hidden fields behind it on the first selected
     * row are cleared too; only the first change entry is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();

        if (BILL_CONDITION.equals(propName) && WfUtils.isEmpty((String) newValue)) {
            // 清空单据委托规则
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(BILLENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            IDataModel model = this.getModel();
            model.setValue(BILL_DELEGATERULE, null, rows[0]);
            model.setValue(BILL_DELEGATEEXPRESSION, null, rows[0]);
            model.setValue(BILL_DELERULESHOWTEXT, null, rows[0]);
        } else if (PROCESS_DELEGATENODE.equals(propName) && WfUtils.isEmpty((String) newValue)) {
            // 清空节点委托节点
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PROCESSENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            IDataModel model = this.getModel();
            model.setValue(DELEGATENODENAME, null, rows[0]);
            model.setValue(DELEGATENODEID, null, rows[0]);
        } else if (PROCESS_CONDITION.equals(propName) && WfUtils.isEmpty((String) newValue)) {
            // 清空节点委托规则
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PROCESSENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            IDataModel model = this.getModel();
            model.setValue(PROCESS_DELEGATERULE, null, rows[0]);
            model.setValue(PROCESS_DELERULESHOWTEXT, null, rows[0]);
            model.setValue(PROCES_DELEGATEEXPRESSION, null, rows[0]);
        }
    }

    /**
     * After a deleteentry operation, the cached id array is rebuilt from the remaining process
     * rows, so the picker's preselection matches the grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        Object option = afterDoOperationEventArgs.getSource();
        if (option instanceof DeleteEntry) {
            if ("deleteentry".equals(((DeleteEntry) option).getOperateKey())) {
                // The process grid is read whichever grid the deleteentry ran on.
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("processentryentity");
                DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
                // An empty grid stores "" instead of a JSON array.
                String newIds = "";
                if (dataEntitys != null && dataEntitys.length > 0) {
                    Long[] ids = new Long[dataEntitys.length];
                    for (int i = 0; i < dataEntitys.length; i++) {
                        DynamicObject dynamicObject = dataEntitys[i];
                        ids[i] = dynamicObject.getLong(PROCESSDEFINITIONID);
                    }
                    newIds = SerializationUtils.toJsonString(ids);
                }
                this.getPageCache().put(PROCESSENTRYENTITYIDS, newIds);
            }
        }
    }

}
