package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.ClientCallback;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.converter.constants.StencilConstants;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.NextUserTaskNode;

/**
 * Plugin behind the approval task pages: it shows the approval record and the optional panels, and
 * submits the task under a per-task distributed lock.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    /**
     * Picks a base or bill show parameter, PC or mobile, from the model type of the entity, and
     * opens it in view mode with workflow custom params.
     */
    @Deprecated
    protected BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formId, String entitynumber) {
        BillShowParameter para_base = null;

        QFilter q = new QFilter("number", "=", entitynumber);
        QFilter[] filters = { q };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        FormShowParameter parameter;
        if(isPCShow){
            if ("BaseFormModel".equals(modelType)) {
                parameter = new BaseShowParameter();
            } else {
                parameter = new BillShowParameter();
            }
        }else {
            if ("BaseFormModel".equals(modelType)) {
                parameter = new MobileBaseShowParameter();
            } else {
                parameter = new MobileBillShowParameter();
            }
        }

        ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);

        // An empty businesskey leaves the pk id unset.
        if (0 != businesskey.length()) {
            ((BillShowParameter) parameter).setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
        }
        ((BillShowParameter) parameter).setFormId(formId);
        ((BillShowParameter) parameter).setCustomParam("SOURCE", "WF");
        ((BillShowParameter) parameter).setCustomParam("SCENE","AUDITFLOW");
        ((BillShowParameter) parameter).setCustomParam("CURNODE", getPageCache().get("CURNODE"));
        ((BillShowParameter) parameter).setCustomParam("bizIdentifyKey", getPageCache().get("bizIdentifyKey"));

        return (BillShowParameter) parameter;
    }

    /**
     * The page cache must hold realFormKey. Mobile form models are marked by the "&mfm" suffix.
     */
    private boolean isMobileFormModel() {
        String formkey = (String) this.getPageCache().get("realFormKey");
        return formkey.endsWith("&mfm");
    }

    /**
     * The attachment panel is hidden unless the current audit task allows process attachments. It
     * is also hidden when there is no audit task.
     */
    protected void initProcessAttachment() {
        Boolean showProcAttach = false;

        AuditTask auditTask = (AuditTask) getAuditTaskElements();
        if (null != auditTask) {
            if (auditTask.isAllowUploadProcAttach()) {
                showProcAttach = true;
            }
        }
        getView().setVisible(showProcAttach, new String[]{"flexpanel_procattach"});
    }

    /**
     * The back-to-node panel shows only for a reject on a node that allows reject-and-go-back.
     * Both nodes must also sit in fork/join models with the same fork structure.
     */
    protected void showRejectBackToNode(String auditType, String nextNodeId) {
        Boolean showRejectBackToNode = false;

        Long processDefinitionId = WfUtils.normalizeId((String) this.getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId((String) this.getPageCache().get("processInstanceId"));

        String srcNodeId = (String) this.getPageCache().get("taskdefinitionkey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();

        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
        AuditTask auditTask = (AuditTask) bpmnModel.getFlowElement(srcNodeId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();

        // Yunzhijia tasks need "forceReject", and all other audit tasks need "reject".
        if (null != auditTask && auditTask.isAllowRejectAndGoBack()
                && ((!((Object) auditTask instanceof YunzhijiaTask) && "reject".equals(auditType))
                || ((Object) auditTask instanceof YunzhijiaTask && "forceReject".equals(auditType)))) {
            // A target node outside every fork/join model hides the panel.
            if (srcNodeId != null && nextNodeId != null && models.get(srcNodeId) != null
                    && models.get(nextNodeId) != null && // targetNode是否存在fork/join结构体中
                    models.get(srcNodeId).getForkStructure().equals(models.get(nextNodeId).getForkStructure())) {
                showRejectBackToNode = true;
            }
        }
        getView().setVisible(showRejectBackToNode, new String[]{"backtonodepanel"});
    }

    protected void showApprovalRecord(Boolean isPCShow, Boolean approvalIsNew, Boolean hideChat, Boolean isNewApprovalRecord) {
        // parseBoolean treats a missing entry as false, so no record is shown unless the cache
        // holds "true".
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
        if (!isTaskExist) {
            return;
        }
        Long processInstanceId = WfUtils.normalizeId((String) super.getPageCache().get("processInstanceId"));
        String businesskey = (String) super.getPageCache().get("businesskey");
        String curTaskId = (String) getPageCache().get("taskid");
        String oriClient = RequestContext.get().getClient();
        List<IApprovalRecordGroup> approvalRecordItems = null;
        try{
            // On a web request whose page terminal is not web (a null terminal included), the
            // client is switched to mobile only while records are fetched. The finally block
            // restores it so the rest of the request sees the original client.
            if ("web".equalsIgnoreCase(oriClient) && !"web".equalsIgnoreCase(getTerminalWay())) {
                RequestContext.get().setClient("mobile");
            }
            approvalRecordItems = ApprovalPluginUtil.getApprovalRecordItems(
                    super.getTaskService(), processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
        } finally {
            RequestContext.get().setClient(oriClient);
        }
        ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl("approvalrecordap");
        approvalRecord.setYzjParameter(businesskey, String.valueOf(processInstanceId), "wf_taskCenter");
        Map<String, Object> parameters = new HashMap<>();
        // An empty string stands for false here. On PC with chat shown, hideMoreChat is ""; on
        // mobile it is always "true".
        parameters.put("hideMoreChat", isPCShow && !hideChat ? "" : "true");
        parameters.put("hideChat", hideChat ? "true" : "");
        parameters.put("isPC", isPCShow.toString());
        parameters.put("approvalIsNew", approvalIsNew);

        String billPageId = (String) this.getPageCache().get("billPageId");
        parameters.put("pageId", billPageId);
        // 其他办公系统
        boolean isDDOrQYWX = isNotFromYZJ();
        parameters.put("isDDOrQYWX", isDDOrQYWX);
        parameters.put("procInstId", processInstanceId);

        approvalRecord.setParameters(parameters);
        //审批意见
        for(IApprovalRecordGroup approvalRecordItem :approvalRecordItems){
            List<IApprovalRecordItem> children = approvalRecordItem.getChildren();
            if(WfUtils.isEmptyForCollection(children)){
                continue;
            }
            for(IApprovalRecordItem child :children){
                if(!isPCShow){
                    //移动端中
                    if(approvalIsNew && StencilConstants.HIDE_AUDIT_GROUP_CATEGORIES.contains(child.getNodeType())){
                        child.setUserId(-1L);
                    }
                }
                SignatureUtils.handleApprovalRecordSignatureUrl(child);
            }
        }
        approvalRecord.setArData(approvalRecordItems);
        List openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(approvalRecordItems);
        // Open ids are cached only when there are some. Otherwise any earlier cache entry is left
        // as it was.
        if(WfUtils.isNotEmptyForCollection(openIds)){
            getPageCache().put("approvalRecordItems",SerializationUtils.toJsonString(openIds));
        }
    }

    /**
     * Entry point for submitting the task. It returns false without submitting when the page cache
     * has no task id. The cached id must parse as a long, or parseLong throws.
     */
    protected Boolean submitData(JSONObject arg) {
        if (WfUtils.isEmpty(getPageCache().get("taskid"))) {
            logger.info("page get taskId is null");
            return false;
        }

        Long taskId = Long.parseLong(getPageCache().get("taskid"));

        // The lock key is per task. For example, task 123 locks "wf/taskcomplete/123", so two
        // pages submitting the same task cannot run doSubmitData at the same time.
        String key = String.format("wf/taskcomplete/%s", taskId);
        DLockInfo lockInfo = DLock.getLockInfo(key);
        // If another holder is already shown for the key, the tip is shown at once without waiting
        // for the lock.
        if (lockInfo == null) {
            logger.info(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]", getPageCache().get("taskid")));

            try (DLock lock = DLock.create(key, "completeTaskOuterSet[" + taskId + "]").fastMode()) {
                // Waits up to 60000 ms (one minute) for the lock. The try-with-resources block
                // releases it on every exit path, including a return from doSubmitData.
                boolean lockSuccess = lock.tryLock(60000L);
                if (lockSuccess) {
                    logger.info(String.format("taskApproval_thread, get lock, taskId[%s] ", taskId));
                    return doSubmitData(arg);
                } else {
                    logger.info("find lockinfo and the deal thread exist");
                    getView().showTipNotification(ResManager
                            .loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "ApprovalPluginNew_61", "bos-wf-formplugin"));
                }
            }
        } else {
            getView().showTipNotification(ResManager
                    .loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "ApprovalPluginNew_61", "bos-wf-formplugin"));
        }
        return false;
    }

    /**
     * Runs only while the task lock is held. The task is read again here because another submit
     * may have finished it before this lock was taken.
     */
    protected Boolean doSubmitData(JSONObject arg) {
        TaskService taskService = super.getTaskService();
        TaskEntity task = (TaskEntity) taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
        if (task == null || !task.isDisplay()) {
            getView().showTipNotification(ResManager
                    .loadKDString("该任务已被处理。", "ApprovalPluginNew_60", "bos-wf-formplugin"));
            return false;
        }
        // 提交前将签名数据 转为 流存储到变量中
        String signature = SignatureUtils.getSignatureFromModel(getView());
        if (WfUtils.isNotEmpty(signature)) {
            arg.put("signature", signature);
        }
        //提交是否成功 默认不成功
        Boolean isSubmitSuccess = false;
        long cuttentTime = System.currentTimeMillis();
        Map<String, Object> variables = getSubmitData(arg); //构造流程参数
        if (null == variables) {
            return false;
        }
        logger.info("submitData getSubmitData cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        cuttentTime = System.currentTimeMillis();
        //是否是PC确认执行的页面
        Boolean isPCShow = true;
        // Defaults to PC. Boolean.valueOf gives true only for the string "true" in any case, so
        // any other string counts as mobile. A non-String value would fail the cast.
        if (arg.get("isPCShow") != null) {
            isPCShow = Boolean.valueOf((String) arg.get("isPCShow"));
        }
        String checkedValue = arg.getString("checkedValue");
        if (WfUtils.isNotEmpty(checkedValue)) {
            // checkedValue is expected as "<x>_and_<auditNumber>", and the literal "null" in the
            // second segment means no audit number. For example, "x_and_null" gives a null
            // auditNumber. A value without "_and_" has no second segment.
            String[] strArray = checkedValue.split("_and_");
            if (WfUtils.isNotEmptyForArrays(strArray)) {
                String auditNumber = strArray[1].equals("null") ? null : strArray[1];
                DecisionOption decisionOption = getClickDecisionOption(auditNumber);
                if (decisionOption != null) {
                    // 主动执行用户事先注册的自定义事件 1
                    BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(variables, decisionOption, null);
                    boolean isCancel = extraVariablesResult.isCancel();
                    // A cancel stops the submit here only when the handler also set verify
                    // information. A cancel without a message lets the submit go on.
                    if(isCancel && WfUtils.isNotEmpty(extraVariablesResult.getVerifyInformation())){
                        getView().showErrorNotification(extraVariablesResult.getVerifyInformation());
                        return isSubmitSuccess;
                    }
                    variables = extraVariablesResult.getVariables();
                }
            }
        }
        boolean isCanSubmit = true;
        BeforeSubmitCustomEventArgs args = null;
        // When the cache flag is "true", the custom event is not fired and args stays null. That
        // skips the cancel check, the confirm tips and the dynNodeInfo merge further down.
        String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
        if (WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)) {
            // 触发自定义事件
            args = fireCustomEvent(variables);
        }
        logger.info("submitData BeforeSubmitCustomEventArgs cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");

        if (needCheck()) {//判断是否可以执行审批操作
            // A cancel set by the handlers counts only when needCheck() is true.
            if(null != args && args.isCancel()){ // 主动执行用户事先注册的自定义事件，返回值为true时中断提交
                return isSubmitSuccess;
            }
            boolean isShowConfirmTips = null == args ? false : args.isShowConfirmTips();
            
            cuttentTime = System.currentTimeMillis();
            isCanSubmit = validateSubmitInfo(variables, isShowConfirmTips);
            logger.info("submitData validateSubmitInfo cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        }

        if ((null != variables) && isCanSubmit) {
            String taskid = getPageCache().get("taskid");

            // Custom variables are merged only after validateSubmitInfo has run, so they are not
            // part of that validation. They overwrite existing keys of the same name.
            setVariablesForCustomEvent(variables, args);

            logger.info("提交参数：taskid:" + taskid);
            logger.info("提交参数：variables:" + variables);
            try {
                boolean isValidateSuccess = true;
                Map<String, String> variable = new HashMap<String, String>();
                variable.put("auditType", (String) variables.get("auditType"));
                variable.put("auditNumber", (String) variables.get("auditNumber"));
                variable.put("CURNODE", getPageCache().get("CURNODE"));
                cuttentTime = System.currentTimeMillis();
                FlowElement flow = getAuditTaskElements();
                logger.info("submitData getAuditTaskElements cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");

                //调用校验接口
                if (needCheck() && !"terminate".equals(variables.get("auditType"))) {
                    cuttentTime = System.currentTimeMillis();
                    String nextdealperson = (String) variables.get("nextnodedealperson");
                    if (WfUtils.isNotEmpty(nextdealperson)) {
                        variable.put("nextnodedealperson", nextdealperson);
                    }
                    variable.put("taskid", taskid);

                    isValidateSuccess = validateBillInfo(taskid, variable, flow);
                    logger.info("submitData validateBillInfo cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");
                }
                if (isValidateSuccess) {//是否执行校验成功
                    if (isPCShow) {
                        // When the task control requires a data signature and the sign operation
                        // starts, the submit stops here and returns false. The callback key
                        // "signForApproval" is registered on the sign operation.
                        if (SignServiceUtil.isControlSetting(getPageCache().get("taskcontrol"), "dataSignedAdd") && needCheck()) {
                            SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, null,
                                    ClientCallback.SignClientType.Secondry, "signForApproval");//签章后回调方法
                            boolean signOperateSucess = ApprovalPluginUtil.isSignOperateSucess(this.getView(), getPageCache().get("entitynumber"), getPageCache().get("billPageId"), signOperate);//触发签章
                            if (signOperateSucess) {
                                return false;
                            }
                        }
                    }
                    boolean isSaveBillSuccess = true;
                    // Only an approve saves the bill before completing. Other audit types go
                    // straight to completion.
                    if ("approve".equals(variables.get("auditType"))) {//同意
                        cuttentTime = System.currentTimeMillis();
                        isSaveBillSuccess = saveBillInfo(variable, flow);
                        logger.info("submitData saveBillInfo cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");
                    }
                    if (isSaveBillSuccess) {
                        if (isPCShow) {
                            // 签章保存与操作日志
                            ApprovalPluginUtil.saveSignOperate(this.getView(), getPageCache().get("entitynumber"));
                        }
                        cuttentTime = System.currentTimeMillis();
                        // The terminal is added last, right before completion. It may be null for
                        // plugins that getTerminalWay does not list.
                        variables.put("terminal", getTerminalWay());

                        String jsonString = taskService.updateBillAndComplete(Long.valueOf(taskid), null, variables);
                        logger.info("submitData updateBillAndComplete cost:" + (System.currentTimeMillis() - cuttentTime)+"ms");
                        // An empty response leaves isSubmitSuccess false. A failure message from
                        // the engine is shown to the user.
                        if (WfUtils.isNotEmpty(jsonString)) {
                            JSONObject jsonObject = JSON.parseObject(jsonString);
                            isSubmitSuccess = jsonObject.getBoolean("success");
                            if (WfUtils.isNotEmptyString(isValidateSuccess) && !isSubmitSuccess) {//流程执行失败
                                getView().showTipNotification((String) jsonObject.getString("message"));
                                return isSubmitSuccess;
                            }
                        }
                        return isSubmitSuccess;
                    }
                }
            } catch (Exception e) {
                // Any exception from validation, saving or completion is handed to
                // dealWithException, and the method returns false.
                dealWithException(e, null);
            }
        }
        return isSubmitSuccess;
    }
    
    /**
     * Null entries are removed before use. dynNodeInfo is stored as a JSON string, and custom
     * variables replace existing keys of the same name. Nothing is changed when args is null.
     */
    private void setVariablesForCustomEvent(Map<String, Object> variables, BeforeSubmitCustomEventArgs args) {
        // 主动执行用户事先注册的自定义事件完成后，需获取信息，设置表单提交的变量 2
        if (null == args) return;
        Map<String, Object> dynNodeInfo = args.getDynNodeInfo();
        // 处理人信息要过滤null值
        WfUtils.mapFilter(dynNodeInfo);
        if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
            variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
        }
        // 获取自定义事件中设置的变量，进行合并
        Map<String, Object> customVariables = args.getCustomVariables();
        // 设置的变量要过滤null值
        WfUtils.mapFilter(customVariables);
        if (WfUtils.isNotEmptyForMap(customVariables)) {//合并用户自定义参数
            variables.putAll(customVariables);
        }
    }

    /**
     * Returns the web terminal for the PC page plugins listed, the mobile terminal for the mobile
     * ones, and null for any other subclass.
     */
    public String getTerminalWay() {
        if (this instanceof ApprovalPageAuditCommentPlugin ||
                this instanceof ApprovalPagePluginNew ||
                this instanceof ApprovalPageRejectPlugin) {
            return getTerminalWay("web");
        }
        if (this instanceof ApprovalBillMobPlugin ||
                this instanceof ApprovalOpinionDetailMobPlugin ||
                this instanceof ApprovalPageMobilePluginNew ||
                this instanceof ApprovalPageMobPlugin ||
                this instanceof ApprovalProgressPageMobilePluginNew ||
                this instanceof FeedbackMobilePlugin) {
            return getTerminalWay("mobile");
        }
        return null;
    }

    public String getTerminalWay(String terminal) {
        return ApprovalPluginUtil.getTerminalWay(getView(), terminal);
    }

    /**
     * 执行表单中用户自定义事件
     */
    private BeforeSubmitCustomEventArgs fireCustomEvent(Map<String, Object> variables) {
        List<NextUserTaskNode> nextUserTaskNodes = new ArrayList<>();
        if (WfUtils.isNotEmptyForMap(variables)) {
            String nextNodeInfo = getPageCache().get(variables.get("auditNumber") + "pcMode");
            if (WfUtils.isNotEmpty(nextNodeInfo)) {
                Map nextNodeInfoMap = SerializationUtils.fromJsonString(nextNodeInfo, Map.class);
                if (WfUtils.isNotEmptyForMap(nextNodeInfoMap)) {
                    Object dataItemsObj = nextNodeInfoMap.get("dataItems");
                    if (dataItemsObj instanceof List) {
                        NextUserTaskNode userTaskNode = null;
                        List dataItems = (List) dataItemsObj;
                        Map itemMap = null;
                        for (Object item : dataItems) {
                            if (item instanceof Map) {
                                itemMap = (Map) item;
                                if (null != itemMap) {
                                    userTaskNode = new NextUserTaskNode();
                                    userTaskNode.setNodeValue((String) itemMap.get("nextNodeValue"));
                                    userTaskNode.setNodeText((String) itemMap.get("nextNodeText"));
                                    userTaskNode.setNodeType((String) itemMap.get("nextNodeType"));
                                    userTaskNode.setPersonValue((String) itemMap.get("nextDealPersonValueSb"));
                                    userTaskNode.setPersonName((String) itemMap.get("nextDealPersonText"));
                                    userTaskNode.setPersonAvatar((String) itemMap.get("avatar"));
                                    userTaskNode.setEndEvent((Boolean) itemMap.get("isEndEvent"));
                                    nextUserTaskNodes.add(userTaskNode);
                                }
                            }
                        }
                    }
                }
            }
        }
        // 构造使用的cacheKey
        String pagecacheKeyForSubmit = "pagecacheKeyForSubmit";
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(getView(),
                pagecacheKeyForSubmit, pagecacheKeyForSubmit, null, nextUserTaskNodes, getPageCache().get("bizIdentifyKey"), variables);
        // Handlers fire through the view's plugin proxy. The same args object is returned so the
        // caller can read the cancel flag, confirm tips and variables the handlers set on it.
        FormViewPluginProxy proxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }
}
