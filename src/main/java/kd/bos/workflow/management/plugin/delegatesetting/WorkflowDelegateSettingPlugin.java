/*
 * Drives the edit form of a workflow delegation setting: who delegates (assignor), who receives
 * (trustee), the period, and a scope that limits delegation to one process, to one bill entity, or
 * to all tasks. After data binding, initDelegateSetting fills the read-only "sv_" display fields
 * from the stored values and sets field visibility from the open status. Clicks on those display
 * fields open modal pickers; closedCallBack routes each result by action id to an update method
 * that writes both the stored field and its display mirror. propertyChanged keeps visibility and
 * dependent values in line when scope, process, bill, rule or node change. A Save is validated and
 * trimmed to its scope in beforeDoOperation, and after a successful Save a historic copy is
 * written through the repository service.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntityImpl;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.delegatesetting.DelegateScopeEnum;
import kd.bos.workflow.engine.task.delegatesetting.DelegateStatusEnum;
import kd.bos.workflow.management.plugin.util.DelegateSettingUtil;
import kd.bos.workflow.monitor.plugin.WorkflowUserUtil;
import kd.bos.workflow.taskcenter.plugin.data.TCCheckPermUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class WorkflowDelegateSettingPlugin extends AbstractWorkflowPlugin {

    /**
     * Key used three ways: as a clickable control, as a model field holding the bill's display
     * name, and as the close-callback action id of the bill picker.
     */
    private static final String ENTRABILLNAME = "entrabillname";
    private static final String SV_DELEGATERULE = "sv_delegaterule";
    private static final String SV_DELEGATENODENAME = "sv_delegatenodename";
    /**
     * Page-cache key holding the form id of the grandparent view, and also the custom-param name
     * passed to the process F7 when that grandparent is the message center.
     */
    private static final String OPENFROMMSGCENTER = "openFromMsgCenter";
    /**
     * Display-only field showing the chosen process name; the process itself is stored in
     * "processdefinitionid".
     */
    private static final String SV_PROCESSDEFINITIONID = "sv_processdefinitionid";
    private static final String ISLATESTVERSION = "islatestversion";

    private static final String TYPE = "type";
    private static final String NAME = "name";

    /**
     * Action id of the process picker callback; it differs from the click key
     * SV_PROCESSDEFINITIONID, so closedCallBack matches ADDPROCESS instead.
     */
    private static final String ADDPROCESS = "addprocess";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these four keys has a matching case in click.
        this.addClickListeners(SV_DELEGATENODENAME, ENTRABILLNAME, SV_DELEGATERULE, SV_PROCESSDEFINITIONID);
        addProcDefParam();
        showUsersAddCustomParam();
    }

    private void addProcDefParam() {
        BasedataEdit procDefF7 = (BasedataEdit) this.getControl("processdefinitionid");
        // The listener runs each time the F7 opens, so it reads the page cache at that moment; the
        // cache entry is written in afterBindData, and the flag is added only when the grandparent
        // form id equals "wf_msg_center", ignoring case.
        procDefF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCustomParam("openFromNonProcDef", Boolean.TRUE);
            if ("wf_msg_center".equalsIgnoreCase((String)this.getPageCache().get(OPENFROMMSGCENTER))) {
                listShowParameter.setCustomParam(OPENFROMMSGCENTER, Boolean.TRUE);
            }
        });
    }

    // assignorid 委托人，trusteeid 受托人
    private void showUsersAddCustomParam() {
        // Both user pickers get the same custom params from WorkflowUserUtil; only the trustee
        // picker may also get extra filters below.
        String[] fieldkeys = {"assignorid", "trusteeid"};
        WorkflowUserUtil.showUsersAddCustomParam(this.getView(), fieldkeys);
        // 表示从消息中心打开委托设置页面
        if (DelegateSettingUtil.isOpenFromMessageCenter(this.getView().getParentView())) {
            BasedataEdit bosUserF7   = (BasedataEdit)this.getControl("trusteeid");
            List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
            // With no person filters returned, the trustee F7 keeps only the custom params set
            // above.
            if (null == qFilters || qFilters.isEmpty()) {
                return;
            }
            bosUserF7.setQFilters(qFilters);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Init runs first, and the data-changed flag is reset afterwards, so the values init
        // writes (assignor, scope, display mirrors) are not counted as unsaved user edits.
        initDelegateSetting();
        this.getModel().setDataChanged(false);
        // 记录上上级页面的表单标识，后面判断使用
        if (null != this.getView().getParentView() && null != this.getView().getParentView().getParentView()) {
            String ppFormId = this.getView().getParentView().getParentView().getFormShowParameter().getFormId();
            this.getPageCache().put(OPENFROMMSGCENTER, ppFormId);
        }
    }

    /**
     * <p>根据情况，初始化委托设置参数</p>
     *
     */
    private void initDelegateSetting() {
        // 如果从消息中心打开，则委托人默认为当前用户，并不可修改。
        if (DelegateSettingUtil.isOpenFromMessageCenter(this.getView().getParentView())) {
            // The assignor is locked to the current user and the notify checkbox gets a
            // first-person caption for this entry point.
            this.getView().setEnable(Boolean.FALSE, "assignorid");
            this.getModel().setValue("assignorid", WfUtils.getCurrentUser());
            FieldEdit sendMsg = (FieldEdit)this.getControl("sendmsgtoassignor");
            sendMsg.setCaption(new LocaleString(ResManager.loadKDString("委托的任务被处理后通知我", "WorkflowDelegateSettingPlugin_6", "bos-wf-formplugin", new Object[0])));
        }

        // 根据不同的操作进行必要的初始化设置
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Object isCopy = this.getView().getFormShowParameter().getCustomParams().get("iscopy");
        // A missing or empty "iscopy" param means not a copy; any other value goes through
        // Boolean.valueOf, so "TRUE" gives true while "1" or "yes" give false.
        boolean copy = WfUtils.isEmptyString(isCopy) ? Boolean.FALSE: Boolean.valueOf(isCopy.toString());
        // 新增，非复制。
        if (OperationStatus.ADDNEW.equals(operationStatus) && !copy) {
            // A fresh setting has no process, bill, node or rule yet, so all four picker display
            // fields start hidden.
            this.getView().setVisible(Boolean.FALSE, SV_PROCESSDEFINITIONID, SV_DELEGATENODENAME,
                ENTRABILLNAME, SV_DELEGATERULE);

        } else if (OperationStatus.EDIT.equals(operationStatus) || copy) {
            // In edit or copy mode the display mirrors are rebuilt from the stored values, because
            // the "sv_" fields only show text.
            DynamicObject entraBill = (DynamicObject)this.getModel().getValue("entrabillid");
            DynamicObject procDef = (DynamicObject)this.getModel().getValue("processdefinitionid");
            // A stored setting with neither a bill nor a process is treated as the all-tasks scope
            // "3".
            if (entraBill == null && procDef == null) {
                this.getModel().setValue("scope", "3");
            }
            // Visibility is set by scope before the mirrors are filled; changeDelegateRuleVisible
            // at the end can then hide the rule and node fields again when scope and selection do
            // not match.
            changeProcBillVisible();
            ILocaleString delegateNodeName = (ILocaleString)this.getModel().getValue("delegatenodename");
            if (delegateNodeName != null) {
                this.getModel().setValue("sv_delegatenodename", delegateNodeName.getLocaleValue());
            } else {
                // Without a stored node name the node picker stays hidden, even when the scope
                // shows it.
                this.getView().setVisible(Boolean.FALSE, SV_DELEGATENODENAME);
            }
            if (entraBill != null) {
                this.getModel().setValue(ENTRABILLNAME, entraBill.get("name"));
            }
            // 显示委托规则
            ILocaleString deleRuleShowText = (ILocaleString)this.getModel().getValue("deleruleshowtext");
            if (deleRuleShowText != null) {
                this.getModel().setValue(SV_DELEGATERULE, deleRuleShowText.getLocaleValue());
            }
            if (procDef !=null) {
                this.getModel().setValue(SV_PROCESSDEFINITIONID, procDef.getString("name"));
            }
            changeDelegateRuleVisible();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Every case opens a modal picker; its result returns through closedCallBack, which
        // updates the model.
        switch (key) {
            case SV_DELEGATENODENAME:
                showDelegateNode(key);
                break;
            case ENTRABILLNAME:
                RepositoryService service = this.getRepositoryService();
                // Only entity numbers that have workflow processes are offered, and single
                // selection keeps one bill per setting.
                Set<String> entityNumbers = service.getProcessEntityNumbers();
                Map<String, Object> params = new HashMap<>();
                params.put("NodeEntityNumbers", entityNumbers);
                params.put("isMultiSelect", false);
                DesignerModelUtil.openSelectEntitiesPageByCunstomerParams(this.getView(), this, key, params);
                break;
            case SV_DELEGATERULE:
                showDelegateRule(SV_DELEGATERULE);
                break;
            case SV_PROCESSDEFINITIONID:
                showDeleaProcDef();
                break;
            default:
                break;
        }
    }

    /**
     * <p>打开委托流程选择窗口</p>
     */
    private void showDeleaProcDef() {
        // Opens the process picker with ADDPROCESS as callback id; updateDelegateProc handles the
        // chosen row.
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
        customParamMap.put("isMultiSelect", false);
        customParamMap.put("isLookUp", true);
        customParamMap.put("hideHyperlink", "true");
        DynamicObject procDef = (DynamicObject)this.getModel().getValue("processdefinitionid");
        // With no process chosen the id is 0, so selectedRows becomes "[0]"; with process id 12345
        // it becomes "[12345]".
        Long id = procDef == null ? 0L : procDef.getLong("id");
        // 设为已选中，只能有一个流程。
        Long[] ids = {id};
        customParamMap.put("selectedRows", SerializationUtils.toJsonString(ids));
        // The current latest-version flag is passed on, so the picker can open with the same
        // version choice.
        customParamMap.put("isLatestVersion", this.getModel().getValue(ISLATESTVERSION));
        // Limits the list to audit processes, as named by the "isOnlyShowAuditFlow" param.
        customParamMap.put("isOnlyShowAuditFlow", true);
        parameter.setCustomParams(customParamMap);
        this.getView().showForm(parameter);

    }

    private void showDelegateNode(String key) {
        Map<String, Object> params = new HashMap<>();
        DynamicObject procDef = (DynamicObject)this.getModel().getValue("processdefinitionid");
        // Chooses which process definition id the node picker gets.
        Boolean islatestversion = (Boolean)this.getModel().getValue(ISLATESTVERSION);
        if (islatestversion) {
            // When the latest-version flag is set, the stored definition is used only for its
            // model id, and the definition of that model with versionstate "newest" is looked up,
            // so nodes come from the newest version instead of the stored one.
            QFilter qFilter1 = new QFilter("modelid", "=", procDef.getLong("modelid"));
            QFilter qFilter2 = new QFilter("versionstate", "=", "newest");
            DynamicObject procDefDyn = QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[] {qFilter1, qFilter2});
            params.put("procDefId", procDefDyn.getLong("id"));
        } else {
            // Otherwise the stored definition's own key is passed, and no id is passed when none
            // is chosen.
            if (procDef != null) {
                // 传流程定义ID
                params.put("procDefId", (Long)procDef.getPkValue());
            }
        }
        String delegateNodeId = (String)this.getModel().getValue("delegatenodeid");
        // 已选择委托节点时传入节点ID
        if (!WfUtils.isEmpty(delegateNodeId)) {
            params.put("delegateNodeId", delegateNodeId);
        }
        showForm(key, "wf_delegatenode", params);
    }

    private void showDelegateRule(String actionId) {
        // The stored rule is JSON text; it is parsed and re-serialized into "value", and "value"
        // is null when no rule exists yet.
        String delegateRule = (String)this.getModel().getValue("delegaterule");
        JSONObject conditionRule = null;
        if (!WfUtils.isEmpty(delegateRule)) {
            conditionRule = (JSONObject)SerializationUtils.fromJsonString(delegateRule, JSONObject.class);
        }

        String typeStr = ConditionalRuleType.DELEGATESETTINGRULE.toString();

        Map<String, Object> context = new HashMap<>();
        context.put(TYPE, typeStr);
        context.put("property", "rule");

        // 打开条件规则页面的参数
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("context", context);
        customParams.put("value", conditionRule != null ? conditionRule.toJSONString() : null);
        customParams.put("openType", "billRule");

        // The rule editor gets an entity to build conditions on: for the process scope, the bill
        // of the chosen process definition; for the bill scope, the chosen bill; for any other
        // scope, no entity params.
        String scope = (String)this.getModel().getValue("scope");
        // 表示为按流程委托
        if (DelegateScopeEnum.PROCESS.getNumber().equals(scope)) {
            DynamicObject procDef = (DynamicObject)this.getModel().getValue("processdefinitionid");
            if (procDef != null) {
                DynamicObject procEntraBill = (DynamicObject)procDef.get("entrabillid");
                putEntraBillParams(customParams, procEntraBill);
            }
        } else if (DelegateScopeEnum.ENTRABILL.getNumber().equals(scope)){
            DynamicObject entraBill = (DynamicObject)this.getModel().getValue("entrabillid");
            putEntraBillParams(customParams, entraBill);
        }
        String typeName = ConditionalRuleType.getTypeName(typeStr);
        FormShowParameter parameter = new FormShowParameter();
        // The callback id is SV_DELEGATERULE, so the result goes to updateDelegateRule.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.setFormId("wf_conditionrule_update");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setCaption(typeName);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Adds the entity's key and number; on null nothing is added and the rule editor opens without
     * an entity.
     */
    private void putEntraBillParams(Map<String, Object> customParams, DynamicObject entraBill) {
        if (entraBill != null) {
            customParams.put("entityId", entraBill.getPkValue());
            customParams.put("entityNumber", entraBill.get("number"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is checked. Order matters: the owner check, then validation, then trimming,
        // and trimming runs only after validation passes, so a cancelled save leaves every field
        // as the user left it.
        if (args.getSource() instanceof Save) {

            // 如果从消息中心打开，检查是否为委托人，
            if (DelegateSettingUtil.isOpenFromMessageCenter(this.getView().getParentView()) && !TCCheckPermUtil.checkDelegateOwner(this.getView())) {
                args.setCancel(true);
                return;
            }
            // 验证委托设置相应参数
            if (!validateForConform()) {
                args.setCancel(true);
            } else {
                // 验证通过，根据委托范围清除不需要保存的数据。
                emptyEntraBillProcDef();
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own message and
     * returning false; true means every check passed.
     */
    private boolean validateForConform() {
        // 验证委托人是否已经填写。
        DynamicObject assignor = (DynamicObject)this.getModel().getValue("assignorid");
        if (assignor == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择委托人。", "WorkflowDelegateSettingPlugin_0", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        Long assignorId = (Long)assignor.getPkValue();
        // 验证受托人是否已经填写。
        DynamicObject trustee = (DynamicObject)this.getModel().getValue("trusteeid");
        if (trustee == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“受托人”。", "WorkflowDelegateSettingPlugin_1", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        Long trusteeId = (Long)trustee.getPkValue();
        // 验证委托人和受托人不能相同
        if (assignorId.equals(trusteeId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("委托人和受托人不能是同一个人。", "WorkflowDelegateSettingPlugin_2", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        // 验证委托期间必填
        Object startTime = this.getModel().getValue("starttime");
        Object endTime = this.getModel().getValue("endtime");
        if (startTime == null || endTime == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“委托期间”。", "WorkflowDelegateSettingPlugin_3", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        // 验证委托开始时间不得早于当前时间。
        if (((Date)startTime).getTime() < WfUtils.now().getTime()) {
            this.getView().showErrorNotification(ResManager.loadKDString("“委托期间”的“开始时间”不得早于当前时间。", "WorkflowDelegateSettingPlugin_7", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String status = (String)this.getModel().getValue("status");
        // 修改且状态为启用，验证委托设置重复
        if (OperationStatus.EDIT.equals(operationStatus) && DelegateStatusEnum.ENABLE.getNumber().equals(status)) {
            Long curDelegateId = (Long)this.getModel().getValue("id");
            if (TaskDelegateUtil.existSameDelegateSetting(curDelegateId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该委托设置已存在，无需重复保存。", "WorkflowDelegateSettingPlugin_4", "bos-wf-formplugin", new Object[0]));
                return false;
            }
            // existDelegateRing receives the view and returns true on a ring; no message is shown
            // here, so any notification comes from that utility.
            if (DelegateSettingUtil.existDelegateRing(curDelegateId, assignorId, trusteeId, this.getView(), false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the fields that do not belong to the current scope. The latest-version flag is reset
     * whenever no process is kept. The values are cleared between beginInit and endInit, so that
     * propertyChanged does not clear the node and rule of the scope that is kept.
     */
    private void emptyEntraBillProcDef() {
        String scope = (String)this.getModel().getValue("scope");
        this.getModel().beginInit();
        // The process scope keeps process, node and latest-version flag and drops the bill.
        if (DelegateScopeEnum.PROCESS.getNumber().equals(scope)) {
            this.getModel().setValue(ENTRABILLNAME, null);
            this.getModel().setValue("entrabillid", null);
        } else if (DelegateScopeEnum.ENTRABILL.getNumber().equals(scope)) {
            this.getModel().setValue("processdefinitionid", null);
            this.getModel().setValue(SV_DELEGATENODENAME, null);
            this.getModel().setValue("delegatenodeid", null);
            this.getModel().setValue("delegatenodename", null);
            this.getModel().setValue(ISLATESTVERSION, false);
        } else {
            this.getModel().setValue(ISLATESTVERSION, false);
            this.getModel().setValue(ENTRABILLNAME, null);
            this.getModel().setValue("entrabillid", null);
            this.getModel().setValue("processdefinitionid", null);
            this.getModel().setValue(SV_DELEGATENODENAME, null);
            this.getModel().setValue("delegatenodeid", null);
            this.getModel().setValue("delegatenodename", null);
        }
        this.getModel().endInit();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The historic record is written only when Save returned a result marked successful; a
        // null result or a failure writes nothing.
        if (args.getSource() instanceof Save && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            saveHiDelegateSetting();
        }
    }

    /**
     * Builds a new historic entity from the model as it stands after the save, so it records the
     * trimmed values from emptyEntraBillProcDef.
     */
    private void saveHiDelegateSetting() {
        HistoricDelegateSettingEntity hiDelegate = new HistoricDelegateSettingEntityImpl();
        hiDelegate.setDelegateId((Long)this.getModel().getValue("id"));
        DynamicObject assignor = (DynamicObject)this.getModel().getValue("assignorid");
        // Assignor and trustee are read without null checks; validateForConform cancels a save
        // when either is missing.
        Long assignorId = (Long)assignor.getPkValue();
        hiDelegate.setAssignorId(assignorId);
        // 受托人
        DynamicObject trustee = (DynamicObject)this.getModel().getValue("trusteeid");
        Long trusteeId = (Long)trustee.getPkValue();
        hiDelegate.setTrusteeId(trusteeId);
        // 根据委托范围进行调整
        String scope = (String)this.getModel().getValue("scope");
        hiDelegate.setScope(scope);
        // Process, node id and node name are copied only in the process scope with a process
        // chosen, and the bill key only in the bill scope, where it is cast to String.
        if (DelegateScopeEnum.PROCESS.getNumber().equals(scope)) {
            // 按流程委托进行数据赋值
            DynamicObject procDef = (DynamicObject)this.getModel().getValue("processdefinitionid");
            if (procDef != null) {
                hiDelegate.setProcessDefinitionId((Long)procDef.getPkValue());
                hiDelegate.setDelegateNodeId((String)this.getModel().getValue("delegatenodeid"));
                hiDelegate.setDelegateNodeName((ILocaleString)this.getModel().getValue("delegatenodename"));
            }
        } else if (DelegateScopeEnum.ENTRABILL.getNumber().equals(scope)) {
            DynamicObject entraBill = (DynamicObject)this.getModel().getValue("entrabillid");
            if (entraBill != null) {
                hiDelegate.setEntraBillId((String)entraBill.getPkValue());
            }
        }
        // 委托规则
        hiDelegate.setDelegateRule((String)this.getModel().getValue("delegaterule"));
        // 委托表达式
        hiDelegate.setDelegateExpression((String)this.getModel().getValue("delegateexpression"));
        // 委托规则 文本信息
        hiDelegate.setDeleRuleShowText((ILocaleString)this.getModel().getValue("deleruleshowtext"));
        // 开始时间
        hiDelegate.setStartTime((Date)this.getModel().getValue("starttime"));
        // 结束时间
        hiDelegate.setEndTime((Date)this.getModel().getValue("endtime"));
        // 委托的任务被处理后是否通知我
        hiDelegate.setSendMsgToAssignor((Boolean)this.getModel().getValue("sendmsgtoassignor"));
        // 是否接收工作流待办
        hiDelegate.setReceiveTodoTask((Boolean)this.getModel().getValue("receivetodotask"));
        // 状态
        hiDelegate.setStatus((String)this.getModel().getValue("status"));
        // 是否任务委托标识
        hiDelegate.setDelegateTodo((Boolean)this.getModel().getValue("delegatetodo"));
        // Persisted through the repository service; every successful save adds or updates this
        // historic entity.
        this.getRepositoryService().saveOrUpdateEntity(hiDelegate);
    }

    // 值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is used as the new value.
        Object newValue = changeData[0].getNewValue();
        switch (propName) {
            case "scope":
                // A scope change resets visibility and clears the node and rule display mirrors;
                // when the scope is emptied, the stored process, node, bill and rule values are
                // also cleared.
                changeProcBillVisible();
                clearPropertyValue();
                if (WfUtils.isEmptyString(newValue)) {
                    this.getModel().setValue("processdefinitionid", null);
                    this.getModel().setValue("delegatenodeid", null);
                    this.getModel().setValue("delegatenodename", null);
                    this.getModel().setValue(ENTRABILLNAME, null);
                    this.getModel().setValue("entrabillid", null);
                    emptyDelegateRule();
                }
                break;
            case "processdefinitionid":
                // After a process change the rule and node visibility is recomputed and both
                // display mirrors are cleared, since a node or rule text chosen for another
                // process no longer applies; the node picker is shown again once a process is set.
                if (newValue == null) {
                    this.getModel().setValue("processdefinitionid", null);
                }
                changeDelegateRuleVisible();
                clearPropertyValue();
                DynamicObject procDef = (DynamicObject)this.getModel().getValue("processdefinitionid");
                if (procDef != null) {
                    this.getView().setVisible(Boolean.TRUE, SV_DELEGATENODENAME);
                }
                break;
            case ENTRABILLNAME:
                // Clearing the bill name also clears the bill key and every rule field and hides
                // the rule picker, since a rule is built on the bill's entity.
                changeDelegateRuleVisible();
                clearPropertyValue();
                if (WfUtils.isEmptyString(newValue)) {
                    this.getModel().setValue(ENTRABILLNAME, null);
                    this.getModel().setValue("entrabillid", null);
                    emptyDelegateRule();
                    this.getView().setVisible(Boolean.FALSE, SV_DELEGATERULE);
                }
                break;
            case "entrabillid":
                // The rule picker appears once a bill key is set, for example after
                // updateEntraBill finds the entity.
                if (!WfUtils.isEmptyString(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, SV_DELEGATERULE);
                }
                break;
            case SV_DELEGATERULE:
                // Emptying the rule display text clears the stored rule, expression and
                // multi-language text with it.
                if (WfUtils.isEmptyString(newValue)) {
                    emptyDelegateRule();
                }
                break;
            case SV_DELEGATENODENAME:
                // Emptying the node display text clears the stored node id and name, so the three
                // node fields stay in step.
                if (WfUtils.isEmptyString(newValue)) {
                    this.getModel().setValue(SV_DELEGATENODENAME, null);
                    this.getModel().setValue("delegatenodeid", null);
                    this.getModel().setValue("delegatenodename", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the two display mirrors; the stored node and rule values are left as they are.
     */
    private void clearPropertyValue() {
        this.getModel().setValue(SV_DELEGATENODENAME, null);
        this.getModel().setValue(SV_DELEGATERULE, null);
    }

    private void changeProcBillVisible() {
        String scope = (String)this.getModel().getValue("scope");
        // An empty scope is handled as "3", the same value initDelegateSetting uses when no
        // process or bill is stored.
        if (WfUtils.isEmpty(scope)) {
            scope = "3";
        }
        // 按流程和按单据委托时，仅内部人员可以使用
        if ("1".equals(scope) || "2".equals(scope)) {
            long currUserId = RequestContext.get().getCurrUserId();
            Map<Long, Integer> userBaseTypeByIds = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(currUserId));
            if (userBaseTypeByIds != null && userBaseTypeByIds.size() > 0) {
                if (userBaseTypeByIds.get(currUserId) != null && userBaseTypeByIds.get(currUserId).equals(200)) {
                    this.getView().showTipNotification(ResManager.loadKDString("您不是内部人员，无法使用该功能。",
                            "WorkflowDelegateSettingPlugin_11", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。",
                        "UserShowFormUtil_1", "bos-wf-formplugin", new Object[0]));
                return;
            }
        }
        DelegateScopeEnum delegateScope = DelegateScopeEnum.getDelegateScope(scope);
        // In the process scope the rule and node pickers appear only once a process is chosen; in
        // the bill scope only the rule picker appears, once a bill is chosen; all tasks and any
        // other scope hide all four pickers.
        switch (delegateScope) {
            case PROCESS:
                this.getView().setVisible(Boolean.FALSE, ENTRABILLNAME);
                DynamicObject procDef =
                    (DynamicObject)this.getModel().getValue("processdefinitionid");
                this.getView().setVisible(Boolean.TRUE, SV_PROCESSDEFINITIONID);
                if (procDef != null) {
                    this.getView().setVisible(Boolean.TRUE, SV_DELEGATERULE);
                    this.getView().setVisible(Boolean.TRUE, SV_DELEGATENODENAME);
                } else {
                    this.getView().setVisible(Boolean.FALSE, SV_DELEGATERULE);
                    this.getView().setVisible(Boolean.FALSE, SV_DELEGATENODENAME);
                }
                break;
            case ENTRABILL:
                this.getView().setVisible(Boolean.FALSE, SV_PROCESSDEFINITIONID);
                this.getView().setVisible(Boolean.FALSE, SV_DELEGATENODENAME);
                DynamicObject entraBill = (DynamicObject)this.getModel().getValue("entrabillid");
                this.getView().setVisible(Boolean.TRUE, ENTRABILLNAME);
                if (entraBill != null) {
                    this.getView().setVisible(Boolean.TRUE, SV_DELEGATERULE);
                } else {
                    this.getView().setVisible(Boolean.FALSE, SV_DELEGATERULE);
                }
                break;
            case ALLTASK:
                this.getView().setVisible(Boolean.FALSE, SV_PROCESSDEFINITIONID, SV_DELEGATENODENAME,
                    ENTRABILLNAME, SV_DELEGATERULE);
                break;
            default:
                this.getView().setVisible(Boolean.FALSE, SV_PROCESSDEFINITIONID, SV_DELEGATENODENAME,
                    ENTRABILLNAME, SV_DELEGATERULE);
                break;
        }
    }

    /**
     * 根据委托范围和已选的流程或单据，控制委托规则和委托节点的显示
     */
    private void changeDelegateRuleVisible() {
        // Uses the literal scope values: "1" with a process shows rule and node, "2" with a bill
        // shows only the rule and leaves the node field's visibility as it was, and anything else
        // hides both; for example, scope "1" with no process hides both.
        DynamicObject procDef = (DynamicObject)this.getModel().getValue("processdefinitionid");
        DynamicObject entraBill = (DynamicObject)this.getModel().getValue("entrabillid");
        if (procDef != null && "1".equals(this.getModel().getValue("scope"))) {
            this.getView().setVisible(Boolean.TRUE, SV_DELEGATERULE, SV_DELEGATENODENAME);
        } else if (entraBill != null && "2".equals(this.getModel().getValue("scope"))) {
            this.getView().setVisible(Boolean.TRUE, SV_DELEGATERULE);
        } else {
            this.getView().setVisible(Boolean.FALSE, SV_DELEGATERULE, SV_DELEGATENODENAME);
        }
    }

    /**
     * The display text and the three stored rule fields are cleared together, so no expression
     * stays without its rule.
     */
    private void emptyDelegateRule() {
        this.getModel().setValue(SV_DELEGATERULE, null);
        this.getModel().setValue("delegaterule", null);
        this.getModel().setValue("delegateexpression", null);
        this.getModel().setValue("deleruleshowtext", null);
    }

    /**
     * 关闭后的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null result, as when a picker is closed without choosing, changes nothing.
        if (returnData == null) {
            return;
        }
        // The action id names the picker that closed: three pickers use their click key, and the
        // process picker uses ADDPROCESS.
        switch (actionId) {
            case SV_DELEGATENODENAME:
                updateDelegateNode(returnData);
                break;
            case ENTRABILLNAME:
                updateEntraBill(returnData);
                break;
            case SV_DELEGATERULE:
                updateDelegateRule(returnData);
                break;
            case ADDPROCESS:
                updateDelegateProc(returnData);
                break;
            default:
                break;
        }
    }

    private void updateDelegateProc(Object returnData) {
        // Only a list-row selection is accepted; any other result type is ignored.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;

        // Only the first selected row is used; a null first row stores id 0 and an empty name.
        Long id = selectedRows.get(0) == null ? Long.valueOf(0L) : (Long)selectedRows.get(0).getPrimaryKeyValue();
        this.getModel().setValue("processdefinitionid", id);
        String name = selectedRows.get(0) == null ? "" : selectedRows.get(0).getName();
        this.getModel().setValue(SV_PROCESSDEFINITIONID, name);
        // 页面缓存中没有该值时默认为true
        Boolean isLatestVersion = this.getPageCache().get("isLatestVersion") == null ? Boolean.TRUE : Boolean.valueOf(this.getPageCache().get("isLatestVersion"));
        this.getModel().setValue(ISLATESTVERSION, isLatestVersion);
    }

    private void updateDelegateNode(Object returnData) {
        // The node picker returns a map with "delegatenodeid" and "delegatenodename", the latter a
        // map from language to text; the node name is stored as a multi-language string, and the
        // display mirror shows its current-locale value.
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> delegateNode = (HashMap<String, Object>)returnData;
            String delegateNodeId = (String)delegateNode.get("delegatenodeid");
            this.getModel().setValue("delegatenodeid", delegateNodeId);
            @SuppressWarnings("unchecked")
            Map<String, String> delegateNodeNameMap = (Map<String, String>)delegateNode.get("delegatenodename");
            LocaleString delegateNodeName = LocaleString.fromMap(delegateNodeNameMap);
            this.getModel().setValue("delegatenodename", delegateNodeName);
            this.getModel().setValue(SV_DELEGATENODENAME, delegateNodeName.getLocaleValue());
        }
    }

    private void updateEntraBill(Object returnData) {
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> entraBills = (Map<String, Object>)returnData;
            // The picker returns the bill's name and number; the name goes to the display field,
            // and the number is used to look up the entity's "dentityid" in "bos_entityobject",
            // which becomes the stored bill key.
            this.getModel().setValue(ENTRABILLNAME, entraBills.get(NAME));
            DynamicObject entityObject =
                QueryServiceHelper.queryOne("bos_entityobject", "number,dentityid", new QFilter[] {
                    new QFilter("number", "=", entraBills.get("number"))});
            // 为了防止空指针
            entityObject = entityObject == null ? new DynamicObject() : entityObject;
            this.getModel().setValue("entrabillid", entityObject.get("dentityid"));
        }
    }

    private void updateDelegateRule(Object returnData) {
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> delegateRuleMap = (Map<String, Object>)returnData;
            // An empty map from the rule editor means the rule was removed, so every rule field is
            // cleared; a non-map result is ignored.
            if (delegateRuleMap.isEmpty()) {
                emptyDelegateRule();
            } else {
                setDelegateRuleValue(delegateRuleMap);
            }
        }
    }

    private void setDelegateRuleValue(Map<String, Object> delegateRuleMap) {
        // The whole returned map is stored as JSON in "delegaterule", and showRule parses this
        // text back when the editor is opened again.
        this.getModel().setValue("delegaterule", SerializationUtils.toJsonString(delegateRuleMap));
        Object delegateRuleShowText = delegateRuleMap.get("showtext");
        if (delegateRuleShowText != null) {
            // "showtext" is a map from language code to text; the display mirror takes the entry
            // for the request language (null when that language is missing), and every non-null
            // entry is copied into the multi-language text. Without "showtext", both keep their
            // previous values.
            String lang = RequestContext.get().getLang().toString();
            @SuppressWarnings("unchecked")
            Map<String, Object> ruleShowTextMap = (Map<String, Object>)delegateRuleShowText;
            String svDelegateRule = (String)ruleShowTextMap.get(lang);
            this.getModel().setValue(SV_DELEGATERULE, svDelegateRule);
            ILocaleString deleRuleShowText = new LocaleString();
            for (Map.Entry<String, Object> entry : ruleShowTextMap.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    deleRuleShowText.setItem(entry.getKey(), value.toString());
                }
            }
            this.getModel().setValue("deleruleshowtext", deleRuleShowText);
        }
        // "expression" is preferred, and "plugin" is used when the expression is empty by
        // WfUtils.isEmpty; for example, {"plugin":"p"} stores "p", and a map with neither key
        // stores null.
        String delegateExpression = (String)delegateRuleMap.get("expression");
        if (WfUtils.isEmpty(delegateExpression)) {
            delegateExpression = (String)delegateRuleMap.get("plugin");
        }
        this.getModel().setValue("delegateexpression", delegateExpression);
    }
}
