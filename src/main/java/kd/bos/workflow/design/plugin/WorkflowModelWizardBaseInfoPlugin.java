/*
 * Runs the wizard form that collects the base information for a new process model, checks it,
 * saves the model and opens the business flow designer. Picking a bill opens an entity selector.
 * closedCallBack puts the chosen bill's id and number in the page cache and sets the bill-name
 * field. When that field changes, propertyChanged calls fillingValue, which fills in the business
 * id, name, key and category. The confirm button runs checkBaseData, then createModelEntity, then
 * saveModelAndOpenDesigner, and closes the wizard only if saving succeeds. The page-cache entries
 * for the bill id and number are shared state that the save path, key generation and the
 * organisation picker all read.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程模型向导
 *
 */
public class WorkflowModelWizardBaseInfoPlugin extends AbstractWorkflowPlugin implements ClickListener,
        BeforeF7SelectListener {

    // 关联单据标识
    private static final String ENTRABILL_FLAG = "entrabillFlag";

    /**
     * Field keys of the wizard's data model; MODELBUSINESSID, ENTRABILL and ENTRABILLID also serve
     * as page-cache keys.
     */
    protected static final String ORGUNITID = "orgunitid";
    /**
     * Also used as the column name in the model queries of checkNameOrNumber and exists.
     */
    protected static final String MODELKEY = "key";
    protected static final String MODELBUSINESSID = "businessid";
    protected static final String MODELNAME = "name";
    protected static final String CATEGORY = "category";
    protected static final String MODELDESCRIPTION = "description";

    /**
     * ENTRABILLNAME is the visible bill field, while ENTRABILL and ENTRABILLID are page-cache keys
     * for the selected bill's number and id.
     */
    protected static final String ENTRABILL = "entrabill";
    protected static final String ENTRABILLNAME = "entrabillname";
    protected static final String ENTRABILLID = "entrabillid";
    protected static final String APPLICATIONID = "applicationid";

    protected static final String ID = "id";
    // 确认按钮
    protected static final String BTN_CONFIRM = "btnok";

    /**
     * Wires the bill-name field and the confirm button to click, and the organisation field to
     * beforeF7Select so its choices can be limited by the chosen bill.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册单据选择和确认按钮的点击事件
        this.addClickListeners(new String[] { ENTRABILLNAME, BTN_CONFIRM });
        BasedataEdit fieldEdit = this.getView().getControl(ORGUNITID);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Pre-selects the category from the focused node of the parent view's tree and leaves the
     * field empty when no category node is focused.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (null != getAppIdFromFocusTreeNode()) {
            this.getView().getModel().setValue(CATEGORY, getAppIdFromFocusTreeNode());
        }
    }

    @Override
    public void click(EventObject evt) {
        // The control key is lower-cased so it matches the lower-case constants whatever case the
        // form gives it.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case ENTRABILLNAME:
                DesignerModelUtil.openSelectEntitiesPage(getView(), this, ENTRABILL_FLAG);
                break;
            case BTN_CONFIRM:
                confirm();
                break;
            default:
                break;
        }
    }

    /**
     * 创建流程模型
     */
    protected void confirm() {
        // Validation must pass first because createModelEntity and saveModelAndOpenDesigner
        // dereference the key, org and category values without null checks.
        boolean bvalidate = checkBaseData();
        if (!bvalidate) {
            // 校验基本信息失败返回
            return;
        }
        ModelEntityImpl model = createModelEntity();
        // 持久化并关闭窗口
        try {
            // The wizard closes only when saving and opening the designer both succeed; on any
            // exception it stays open and shows the message.
            saveModelAndOpenDesigner(model);
            this.getView().close();
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            getView().showErrMessage(
                    ResManager.loadKDString("新增失败。", "WorkflowModelWizardPlugin_30", "bos-wf-formplugin"),
                    e.getMessage());
        }
    }

    /**
     * 保存模型，并打开流程设计界面
     *
     * @param model 流程模型实体类
     */
    protected void saveModelAndOpenDesigner(ModelEntityImpl model) {
        // Builds a featuresConfig list of four node descriptions in this order: the Process
        // itself, a start signal event, a sequence flow and an end event, giving the designer a
        // minimal start-to-end flow.
        Map<String, Object> resources = new HashMap<String, Object>();
        List<Map<String, Object>> configs = new ArrayList<Map<String, Object>>();
        // 添加流程节点
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("bosVersion", WFEngineVersion.getVersion());
        config.put("type", "Process");
        // The key is non-blank here because checkBaseData rejected blank keys before confirm got
        // this far.
        config.put("number", getModel().getValue(MODELKEY).toString());
        config.put("name", getModel().getValue(MODELNAME));
        config.put("documentation", getModel().getValue(MODELDESCRIPTION));
        config.put("orgUnitId", model.getOrgUnitId());
        config.put("entraBill", model.getEntraBill());
        config.put("entraBillId", model.getEntraBillId());
        // The bill name comes from the form field because the model entity carries only the bill
        // id and number.
        config.put("entraBillName", (String) getModel().getValue(ENTRABILLNAME));
        config.put("applicationId", model.getApplicationId());
        config.put("businessid", model.getBusinessId());
        // 流程类型 包括：WorkFlow-审批流；BizFlow-业务流
        config.put("processType", ModelType.BizFlow.name());
        configs.add(config);
        config = new HashMap<String, Object>();
        config.put("type", "StartSignalEvent");
        config.put("name", getStartNodeName());
        configs.add(config);
        config = new HashMap<String, Object>();
        config.put("type", "SequenceFlow");
        configs.add(config);
        config = new HashMap<String, Object>();
        config.put("type", "EndNoneEvent");
        config.put("name", getEndNodeName());
        configs.add(config);
        resources.put("featuresConfig", configs);
        // 持久化
        this.getRepositoryService().saveModel(model, resources);
        // 打开流程设计器
        DesignerModelUtil.openBizFlowDesigner(model.getId(), getView());
    }

    private String getStartNodeName() {
        return ResManager.loadKDString("开始", "WorkflowModelWizardPlugin_36", "bos-wf-formplugin");
    }

    private String getEndNodeName() {
        return ResManager.loadKDString("结束", "WorkflowModelWizardPlugin_37", "bos-wf-formplugin");
    }

    /**
     * 将页面数据转换为模型实体
     *
     */
    protected ModelEntityImpl createModelEntity() {
        // Copies the form and page-cache values into a new ModelEntityImpl; the id is assigned
        // when saveModelAndOpenDesigner persists it.
        IDataModel dataModel = this.getView().getModel();
        // The organisation field holds a DynamicObject, and its id is taken; checkBaseData has
        // already rejected an empty org.
        Long orgUnitId = (Long) ((DynamicObject) dataModel.getValue(ORGUNITID)).get(ID);
        // The bill id and number are not form fields; they exist only in the page cache that
        // closedCallBack fills.
        String entrabillId = getPageCache().get(ENTRABILLID);
        String entrabillNumber = getPageCache().get(ENTRABILL);
        // The application id is derived from the selected bill id, not entered by the user.
        String applicationId = WfUtils.getApplicationIdByBillId(entrabillId);
        String businessId = (String) dataModel.getValue(MODELBUSINESSID);
        ModelEntityImpl model = new ModelEntityImpl();
        // 页面数据实体化
        model.setName((ILocaleString) dataModel.getValue(MODELNAME));
        model.setKey((String) dataModel.getValue(MODELKEY));
        model.setDescription((ILocaleString) dataModel.getValue(MODELDESCRIPTION));
        // The category value is read as a DynamicObject and its primary key stored as the model
        // category.
        model.setCategory((Long) (((DynamicObject) dataModel.getValue(CATEGORY)).getPkValue()));
        model.setType(ModelType.BizFlow.name());
        // The current request user becomes both creator and modifier.
        Long userIdL = Long.valueOf(RequestContext.get().getUserId());
        model.setCreatorId(userIdL);
        model.setModifierId(userIdL);
        model.setOrgUnitId(orgUnitId);
        model.setEntraBillId(entrabillId);
        model.setEntraBill(entrabillNumber);
        model.setApplicationId(applicationId);
        model.setBusinessId(businessId);
        model.setCreateDate(WfUtils.now());
        return model;
    }

    /**
     * 弹出业务界面的回调事件
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 流程选单据弹框回调
        if (ENTRABILL_FLAG.equals(evt.getActionId())) {
            // 返回单据相关信息并填充到基本信息表单
            if (evt.getReturnData() != null) {
                // The selector returns a map; a missing id or number leaves the previously cached
                // value in place, while the name field is always overwritten, even with null.
                @SuppressWarnings("unchecked")
                Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
                if (ret.get(ID) != null) {
                    getPageCache().put(ENTRABILLID, ret.get(ID).toString());
                }
                if (ret.get("number") != null) {
                    getPageCache().put(ENTRABILL, ret.get("number").toString());
                }
                getModel().setValue(ENTRABILLNAME, ret.get("name"));// 单据名称
            }
        }
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change row's new value is read; only a change to the bill-name field
        // starts the automatic filling.
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        this.getView();
        if (ENTRABILLNAME.equalsIgnoreCase(propName)) {
            // 自动填充值
            fillingValue(newValue);
        }
    }

    /**
     * 自动填充值
     */
    protected void fillingValue(Object billName) {
        // Reads the cached bill number and id that closedCallBack stored just before the bill-name
        // change.
        String billNumber = getPageCache().get(ENTRABILL);
        String billId = getPageCache().get(ENTRABILLID);
        String businessId = getPageCache().get(MODELBUSINESSID);
        String defaultName = null;
        // The name suffix depends on whether the form was opened for a business flow or an
        // approval flow.
        if (this.isBizFlow()) {
            defaultName = ResManager.loadKDString("业务流程", "WorkflowModelWizardBaseInfoPlugin_20",
                    "bos-wf-formplugin");
        } else {
            defaultName = ResManager.loadKDString("审批流程", "WorkflowModelWizardBaseInfoPlugin_1",
                    "bos-wf-formplugin");
        }
        // 流程标识取页面缓存中的值
        this.getView().getModel().setValue(MODELBUSINESSID, businessId);
        // 流程名称默认为单据名称+流程
        this.getView().getModel().setValue(MODELNAME, billName + defaultName);
        // 根据不同的单据自动生成key
        this.getView().getModel().setValue(MODELKEY, createAutoKey("00", billNumber));
        // 默认分类为当前选中的树节点分类
        fillingCategoryValue(billId);
    }

    /**
     * 自动填充流程类别
     * 
     * @param billId
     *            业务单据id
     */
    protected void fillingCategoryValue(String billId) {
        // A category focused in the parent tree wins; otherwise one is found or created from the
        // bill's application.
        if (null != getAppIdFromFocusTreeNode()) {
            this.getView().getModel().setValue(CATEGORY, getAppIdFromFocusTreeNode());
        } else {
            this.getView().getModel().setValue(CATEGORY, addProcessCategoryIfNeed(billId));
        }
    }

    /**
     * Returns null for a blank bill id, a failed application lookup, which is logged, or a bill
     * with no application. Otherwise it returns the first existing category of that application,
     * or a newly saved leaf category copied from the application's name, description, number and
     * id.
     */
    private Long addProcessCategoryIfNeed(String billId) {
        if (StringUtils.isBlank(billId)) {
            return null;
        }

        Long processCategoryId = null;
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
        } catch (Exception e) {
            logger.error(String.format("getBizAppByFormID failed! billId: %s, error: %s", billId, WfUtils.getExceptionStacktrace(e)));
        }
        if (dynamicObject == null) {
            return null;
        }

        // The application's id is a String and is the key for looking up its categories.
        String appId = (String)dynamicObject.get("id");
        List<ProcessCategoryEntity> processCategoryEntities =
            getRepositoryService().getProcateByApplicationId(appId);

        if (processCategoryEntities != null && processCategoryEntities.size() > 0) {
            processCategoryId = processCategoryEntities.get(0).getId();
        } else {
            // 应用下没有流程类别时，按应用信息新建一个
            ProcessCategoryEntity procateEntity = new ProcessCategoryEntityImpl();
            procateEntity.setILocaleStringName(dynamicObject.getLocaleString("name"));
            procateEntity.setDescription(dynamicObject.get("description").toString());
            procateEntity.setNumber((String)dynamicObject.get("number"));
            procateEntity.setApplicationId((String)dynamicObject.get("id"));
            procateEntity.setLeaf(Boolean.TRUE);
            getRepositoryService().saveOrUpdateEntity(procateEntity);

            // The id is read after saveOrUpdateEntity, which is where the new category gets it.
            processCategoryId = procateEntity.getId();
        }
        return processCategoryId;
    }

    /**
     * Despite its name, returns a process category id. An empty or "0" focus node means no
     * category, and the node id must parse as a Long and exist in the repository. Any exception,
     * such as a missing parent view or tree, is logged and yields null.
     */
    private Long getAppIdFromFocusTreeNode() {
        try {
            IFormView parentView = this.getView().getParentView();
            TreeView treeView = parentView.getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            if (WfUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
                return null;
            }
            ProcessCategoryEntity processCategoryEntity =
                this.getRepositoryService().getProcateById(Long.valueOf(nodeId));
            if (processCategoryEntity == null) {
                return null;
            }
            return processCategoryEntity.getId();
        } catch (Exception e) {
            logger.error("获取流程类别节点失败", e);
        }
        return null;
    }

    /**
     * 校验基本信息
     *
     * @return false–校验失败，true–校验成功
     */
    protected boolean checkBaseData() {
        // Validates in three stages, and each stage that collects messages shows them as one
        // notification and returns false. The first checks required fields, the second checks
        // formats, and the third checks key uniqueness and org permission.
        String errorMsg = "";
        StringBuilder msg = new StringBuilder();
        String[][] requiredFields =
            {{MODELKEY, ResManager.loadKDString("“流程编码”不能为空。", "WorkflowModelWizardBaseInfoPlugin_2",
                                               "bos-wf-formplugin")},
                {ENTRABILLNAME,
                 ResManager.loadKDString("“单据”不能为空。", "WorkflowModelWizardBaseInfoPlugin_3", "bos-wf-formplugin")},
                { MODELNAME,
                 ResManager.loadKDString("“流程名称”不能为空。", "WorkflowModelWizardBaseInfoPlugin_4", "bos-wf-formplugin")},
                {MODELBUSINESSID,
                 ResManager.loadKDString("“流程标识”不能为空。", "WorkflowModelWizardBaseInfoPlugin_19", "bos-wf-formplugin")},
                {ORGUNITID,
                 ResManager.loadKDString("“所属组织”不能为空。", "WorkflowModelWizardBaseInfoPlugin_5", "bos-wf-formplugin")},
                {CATEGORY,
                 ResManager.loadKDString("“所属分类”不能为空。", "WorkflowModelWizardBaseInfoPlugin_6", "bos-wf-formplugin")}};
        // Messages for blank required fields are joined in table order, so several missing fields
        // produce one combined tip.
        for (int i = 0; i < requiredFields.length; i++) {
            if (StringUtils.isBlank(getModel().getValue(requiredFields[i][0]))) {
                msg.append(requiredFields[i][1]);
            }
        }
        errorMsg = msg.toString();
        // 判断必填项
        if (WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return false;
        }

        // 校验编码格式、长度和关键字
        String regKey = getModel().getValue(MODELKEY).toString();
        int maxKeyLength = WfConfigurationUtil.getWorkflowProcessKeyMaxLength();

        // errorMsg is empty at this point, so the %s receives an empty string. "Proc_a1" passes
        // this pattern, while "1abc" and "a-b" fail.
        if (regKey == null || !(PluginUtil.matchPattern("^[A-Za-z][A-Za-z0-9_]*$", regKey))) {
            errorMsg = String.format(
                ResManager.loadKDString("“%s”流程编码请使用字母、数字、下划线的组合方式，且必须以字母开头。", "WorkflowModelWizardBaseInfoPlugin_9",
                                        "bos-wf-formplugin"),
                errorMsg);
        } else if (regKey.length() > maxKeyLength) {// 长度超过上限，不让新建
            errorMsg = String.format(ResManager.loadKDString("%1$s流程编码长度不能超过%2$s个字符。",
                    "WorkflowModelWizardBaseInfoPlugin_13", "bos-wf-formplugin"), errorMsg,
                    maxKeyLength);
        } else if (regKey.matches("([A-Za-z0-9_])*[A-Za-z](Task|Activity|SubProcess|Node|Element|Gateway|Flow|Event)([A-Za-z0-9_])*")) {
            errorMsg = String.format(
                ResManager.loadKDString("%s流程编码不能包含XxxTask、XxxActivity、XxxSubProcess、XxxNode、XxxElement、XxxGateway、XxxFlow、XxxEvent等流程关键字。",
                                        "WorkflowModelWizardBaseInfoPlugin_15", "bos-wf-formplugin"),
                errorMsg);
        }

        // String.valueOf turns a null value into text, and whatever validateBusinessId returns is
        // appended, so any non-empty result fails this stage.
        String businessId = String.valueOf(getModel().getValue(MODELBUSINESSID));
        errorMsg += WfUtils.validateBusinessId(businessId);

        String regName = getModel().getValue(MODELNAME).toString();
        if (WfUtils.isEmpty(regName)) {
            errorMsg += ResManager.loadKDString("流程名称不能为空。",
                    "WorkflowModelWizardBaseInfoPlugin_21", "bos-wf-formplugin");
        }

        if (WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return false;
        }
        // 判断编码一致性
        if (checkNameOrNumber(MODELKEY)) {
            errorMsg +=
                String.format(
                    ResManager.loadKDString("编码“%s”已存在。", "WorkflowModelWizardBaseInfoPlugin_11", "bos-wf-formplugin"),
                    getModel().getValue(MODELKEY));
        }
        // The permission check runs only when the org value is a DynamicObject with a primary key.
        Object orgUnitId = getModel().getValue(ORGUNITID);
        if (orgUnitId instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) orgUnitId;
            if (null != org.getPkValue()) {
                // 判断当前用户在所选组织下是否有操作流程的权限
                long userId = Long.parseLong(RequestContext.get().getUserId());
                if (!WfAdminUtil.canDoOperation(userId, (Long) org.getPkValue())) {
                    errorMsg += WFMultiLangConstants.getNotAdminForOperation();
                }
            }
        }
        if (WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 判断名称和编码一致性
     */
    private boolean checkNameOrNumber(String prop) {
        // Filters the model query on key or on name depending on prop; any other prop adds no
        // filter and counts all models.
        EntityQueryBuilder<ModelEntity> eb =
            (EntityQueryBuilder)this.getRepositoryService().createModelQuery();
        if (MODELKEY.equals(prop)) {
            eb.addFilter(MODELKEY, getModel().getValue(prop).toString());
        } else if (MODELNAME.equals(prop)) {
            eb.addFilter(MODELNAME, getModel().getValue(prop).toString());
        }
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        Long count = wfService.getRepositoryService().getModelCountByQuery(eb);
        return count > 0 ? true : false;
    }

    /**
     * 自动生成key
     *
     * @param orgUnitNumber
     *            组织编号
     * @param billNumber
     *            业务单据编号
     */
    private String createAutoKey(String orgUnitNumber, String billNumber) {
        // 从服务获取自动编号，编码已存在时递增
        Map<String, String> modelInfoMap = new HashMap<String, String>();
        // The bill number, the cached bill id and the request's current org id are sent to the
        // repository, which returns the starting sequence number.
        modelInfoMap.put("billNumber", billNumber);
        modelInfoMap.put("entraBillId", getPageCache().get(ENTRABILLID));
        modelInfoMap.put("orgUnitId", String.valueOf(RequestContext.get().getOrgId()));
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        int autoKeyNumber = wfService.getRepositoryService().getModelKeyAutoNumber(modelInfoMap);
        String prefix = null;

        if (this.isBizFlow()) {
            prefix = "Proc_" + billNumber + "_bizflow_";
        } else {
            prefix = "Proc_" + billNumber + "_audit_";
        }
        // Example: bill number "bill_a", a business flow and a service number of 3 give
        // "Proc_bill_a_bizflow_3". If that key is taken the loop tries "Proc_bill_a_bizflow_4",
        // and so on until a free key is found.
        String newNumber = prefix + autoKeyNumber;

        while (exists(newNumber)) {
            autoKeyNumber++;
            newNumber = prefix + autoKeyNumber;
        }
        return newNumber;
    }

    /**
     * 判断是否为业务流程
     */
    protected boolean isBizFlow() {
        // True when the form is wf_modelwizardbaseinfo itself or when the caller passed
        // processType "BizFlow" as a custom parameter.
        return "wf_modelwizardbaseinfo".equals(this.getView().getFormShowParameter().getFormId())
                || ModelType.BizFlow.name().equals(
                    this.getView().getFormShowParameter().getCustomParam("processType"));
    }

    /**
     * Checks the wf_model table directly for a row with this key; createAutoKey calls it once per
     * candidate number.
     */
    private boolean exists(String number) {
        QFilter[] filters = {new QFilter(MODELKEY, "=", number)};
        return QueryServiceHelper.exists("wf_model", filters);
    }

    /**
     * 打开业务界面
     *
     * @param pageNo
     *            布局码
     * @param callback
     *            回调标识
     */
    void showSelectorForm(String pageNo, String callback) {
        // Opens the given form modally with a close callback, so its result comes back through
        // closedCallBack under the callback id.
        FormShowParameter parameter = new FormShowParameter();
        // The operation form receives the cached bill number as formKey, nested under
        // context.nodeProperties; other forms are only shown without a title.
        if ("wf_formoperation".equals(pageNo)) {
            Map<String, Object> formKeyMap = new HashMap();
            formKeyMap.put("formKey", getPageCache().get(ENTRABILL));
            Map<String, Object> customParams = new HashMap();
            customParams.put("nodeProperties", formKeyMap);
            parameter.setCustomParam("context", customParams);
        } else {// 单据选择
            parameter.setShowTitle(false);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(pageNo);
        parameter.setCloseCallBack(new CloseCallBack(this, callback));
        this.getView().showForm(parameter);
    }

    /**
     * Returns the primary key of the bill's application, or null when the bill has none.
     */
    private Object getAppName(String billId) {
        DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
        if (dynamicObject != null) {
            return dynamicObject.getPkValue();
        }
        return null;
    }

    // 打开建模设计器
    protected void openDesignWindow(Long id) {
        // After the audit flow designer opens, the wizard's data is marked unchanged.
        DesignerModelUtil.openAuditFlowDesigner(id, getView());
        this.getModel().setDataChanged(false);
    }

    /**
     * 选择单据取所属组织方法
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the organisation field is handled; other F7 fields open unrestricted.
        String fieldKey = evt.getProperty().getName();
        // 控制所属组织能选择的范围
        if (ORGUNITID.equals(fieldKey)) {
            String billNumber = getPageCache().get(ENTRABILL);
            // Without a cached bill number the org picker is cancelled and the user is asked to
            // choose a bill first.
            if (WfUtils.isEmpty(billNumber)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择“单据”，再选择“所属组织”。",
                        "WorkflowModelWizardBaseInfoPlugin_18", "bos-wf-formplugin"),
                        Integer.valueOf(3000));
                evt.setCancel(true);
            } else {

                // 根据单据的主业务组织限定所属组织范围
                MainEntityType dt = EntityMetadataCache.getDataEntityType(billNumber);
                String mainOrgPropName = dt.getMainOrg();
                if (WfUtils.isNotEmpty(mainOrgPropName)) {
                    MainOrgProp orgProp = (MainOrgProp) dt.getProperty(mainOrgPropName);
                    // 主业务组织限定范围
                    evt.getFormShowParameter().setCustomParam("orgFuncId", orgProp.getOrgFunc());
                }
            }
        }
    }
}
