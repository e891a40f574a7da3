package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.util.WfBOUtil;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    TaskHandleContext context = null;

    // 提交转交
    public String showSubmitTransfer(Map<String, Object> returnData, String taskid, ILocaleString transferopinion,
                                     Boolean transferSubscribe) {
        // returnData must contain returnDataUserId. This read is outside the try block, so a
        // missing key is not caught here.
        String transfererId = returnData.get("returnDataUserId").toString();
        try {
            super.getTaskService().taskTransfer(Long.parseLong(taskid), Long.parseLong(transfererId), transferopinion,
                    transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), false);
            return returnData.get("returnDataUserName").toString();
        } catch (Exception e) {
            // Engine exceptions show only their message; any other exception shows the full stack
            // trace.
            if (e instanceof WFEngineException) {
                // 显示异常信息
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。","ApprovalPluginNew_25", "bos-wf-formplugin"));
            }
        }
        // Null means the transfer did not happen, and the error has already been shown.
        return null;
    }

    /**
     * 组装审批记录数据
     *
     * @param parenttaskid 父任务id
     * @return List<Map < String, Object>>
     */
    protected List<Map<String, Object>> setApprovalRecordItems(Long parenttaskid) {
        List<Map<String, Object>> approvalRecordChildren = super.getTaskService()
                .getApprovalRecordItemsByParentTaskId(parenttaskid);
        List<Map<String, Object>> approvalRecordItems = new ArrayList<Map<String, Object>>();
        Map<String, Object> approvalRecordItem = new HashMap<String, Object>();
        // All child records go into one group keyed by the parent task id, with decision type
        // "wait".
        approvalRecordItem.put("group", parenttaskid);
        approvalRecordItem.put("groupDecisionType", "wait");
        approvalRecordItem.put("children", approvalRecordChildren);
        approvalRecordItems.add(approvalRecordItem);
        return approvalRecordItems;
    }

    /**
     * 选择人选择面板，获取分录内容
     */
    protected String getNextNodeEntryEntityText(Map<String, Object> map) {
        String showText = null;
        StringBuilder showTextMsg = null;
        // 下一执行人节点
        showTextMsg = new StringBuilder();
        showTextMsg.append(map.get("nextNodeText")).append('-');
        // 下一执行人
        if (!WfUtils.isEmptyString(map.get("nextDealPersonText"))) {
            showTextMsg.append(map.get("nextDealPersonText"));
        }
        // The last character is always cut. With no next person it is the '-', so "Node1-" becomes
        // "Node1".
        showText = showTextMsg.toString().subSequence(0, showTextMsg.toString().length() - 1).toString();
        return showText;
    }

    /**
     * 获取用户自定义的移动端按钮
     */
    public List<ExtendBtn> getExtendBtns() {
        // The element must be an AuditTask, or the cast throws.
        AuditTask auditTask = (AuditTask)getAuditTaskElements();
        BtnModel btnModel = auditTask.getBtnModel();// 用户自定义按钮模型
        if (null != btnModel) {
            boolean extendBtnsWhenMatch = btnModel.isExtendBtnsWhenMatch();
            if (extendBtnsWhenMatch) {
                return btnModel.getExtendBtns();
            }
        }
        // Null is returned when there is no button model or the match flag is off, so callers must
        // handle null.
        return null;
    }

    /**
     * 点击用户自定义的按钮，
     */
    public void showExtenBtns(String operation) {
        try {
            // If the bill page id is missing, this falls back to the page id that
            // showMobileBillForExtendBtn cached after opening the mobile bill.
            String billPageId = getPageCache().get("billPageId");
            // 如果不存在
            if (WfUtils.isEmpty(billPageId)) {
                billPageId = (String)getPageCache().get("billSummmaryForExtendBtn");
                if (WfUtils.isEmpty(billPageId)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("缺少pageID，请确保该单据或基础资料存在“移动表单”。","ApprovalPluginNew_53", "bos-wf-formplugin"));
                    return;
                }
            }
            // The operation key is the part after the last '.', so "a.b.submit" gives "submit";
            // with no '.', lastIndexOf returns -1 and the whole string is used.
            Object result = invokeBillOperation(billPageId, operation.substring(operation.lastIndexOf('.') + 1), null, true);
            sendActionResultForBillOperation(result, billPageId);
        } catch (Exception e) {
            Exception bizOperationException = new WFBizOperationException(e, WFErrorCode.businessOperationError(),
                    new Object[] {
                            WfUtils.getOperationLocaleName(getPageCache().get("entitynumber"), operation)
                                    .getLocaleValue(),
                            e.getMessage() });
            dealWithException(bizOperationException, null);
        }
    }

    /**
     * 显示移动端单据，提供给用户自定义按钮使用
     */
    protected void showMobileBillForExtendBtn(TaskHandleContext context) {
        // The container is hidden first, so it stays hidden when the switch is off or any check
        // below fails.
        getView().setVisible(false, "flex_forbillsummary");
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()) {
            return;
        }
        String formkey = getPageCache().get("realFormKey");
        // 单据已被删除,
        if (WfUtils.isNotEmpty(formkey)
                && (formkey.endsWith("$") || formkey.contains("billSummary"))
                && context.getFlowElement() instanceof AuditTask) {
            AuditTask auditTask = (AuditTask)context.getFlowElement();
            BtnModel btnModel = auditTask.getBtnModel();// 用户自定义按钮模型
            if (btnModel != null && btnModel.isExtendBtnsWhenMatch() && !btnModel.getExtendBtns().isEmpty()) {
                String entitynumber = (String) getPageCache().get("entitynumber");
                String businesskey = (String) getPageCache().get("businesskey");
                // For example, entity "abc" gives mobile form "abc_mob". The bill is only shown
                // when that form exists.
                String mobFormKey = entitynumber + "_mob";
                if (BillPagePluginUtil.isExistForFormId(mobFormKey)) {
                    BillShowParameter parameter = getBillShowParameter(false, businesskey, mobFormKey, entitynumber);
                    parameter.getOpenStyle().setTargetKey("flex_forbillsummary");// 停留界面
                    parameter.getOpenStyle().setShowType(ShowType.InContainer);
                    parameter.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                    parameter.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
                    // A fresh UUID is used so the page id is known before showForm and can be
                    // cached.
                    String pageId = UUID.randomUUID().toString();
                    parameter.setPageId(pageId);
                    showForm(parameter);
                    // showExtenBtns reads this key, so it is only set after the mobile form has
                    // been shown.
                    getPageCache().put("billSummmaryForExtendBtn", pageId);

                }
            }
        }
    }

    /**
     * 提交协办任务的处理结果
     */
    public Boolean showSubmitTaskCoordinate(String taskId, ILocaleString taskCoordinateOpinion,
                                            String taskCoordinateAttachmentName) {
        // The task is checked first; if it has already been handled, nothing is saved and false is
        // returned.
        boolean exists = WfBOUtil.existByORM("wf_task", taskId);
        if (!exists) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前任务不存在，可能已被处理。","ApprovalPluginNew_33", "bos-wf-formplugin"));
            return false;
        }
        Boolean isSuccess = true;
        try {
            FlowElement flow = getAuditTaskElements();
            // The bill is saved only when auto-coordinate is configured to allow field changes.
            if (flow instanceof UserTask && ((UserTask)flow).getAutoCoordinateModel() != null
                    && ((UserTask)flow).getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
                saveBillInfo(new HashMap<String, String>(), flow);
            }
            String client = RequestContext.get().getClient();
            RequestContext requestContext = RequestContext.get();
            // The request client is switched to the terminal way only for the coordinate reply.
            // The finally block puts the earlier value back, even on the early return below or
            // when an exception is thrown.
            requestContext.setClient(getTerminalWay());
            try {
                List<HistoricAttachmentEntity> entities = getAttachmentInfos(taskCoordinateAttachmentName);
                // Null means uploads are still pending and an error is already shown, so nothing
                // is submitted. An empty list means there are simply no attachments.
                if (null == entities)
                    return false;
                boolean isPC = ApprovalPluginUtil.isPCShow(getView().getFormShowParameter());
                // PC and mobile use different signature field keys.
                String signature = SignatureUtils.getSignatureFromModel(this.getView(), isPC?"signaturefield_crd": "signaturefield");
                super.getTaskService().taskCoordinateReply(Long.valueOf(Long.parseLong(taskId)),
                        taskCoordinateOpinion,entities,signature);
            } finally {
                RequestContext rc = RequestContext.get();
                rc.setClient(client);
            }
        } catch (Exception e) {
            isSuccess = false;
            if (e instanceof WFEngineException) {
                // 显示异常信息
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrMessage(ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25","bos-wf-formplugin"),
                        WfUtils.getExceptionStacktrace(e));
            }
        }
        return isSuccess;
    }

    /**
     * 获得附件信息
     */
    protected List<HistoricAttachmentEntity> getAttachmentInfos(String attachmentKey) {
        String pageId = getView().getPageId();
        String uploadingAttJson = getPageCache().get("UploadingAtt" + pageId);
        String uploadingImgJson = getPageCache().get("UploadingImg:" + pageId);
        // A pending attachment or image upload blocks the submit. Note that the two cache keys are
        // built differently ("UploadingAtt" + id and "UploadingImg:" + id).
        boolean isNotSave = WfUtils.isNotEmpty(uploadingAttJson) || WfUtils.isNotEmpty(uploadingImgJson);
        if (isNotSave) {
            getView().showErrorNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "WorkflowAttachmePlugin_1", "bos-wf-formplugin"));
            return null;
        }
        DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel().getValue(attachmentKey);
        if (null == cols || cols.size() == 0)
            return new ArrayList<HistoricAttachmentEntity>(0);
        List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos = new ArrayList<HistoricAttachmentEntity>(
                cols.size());
        HistoricAttachmentEntity attachmentInfo = null;
        DynamicObject dynamicObject = null;
        Long attachmentId = null;
        ILocaleString attachmentName = null;
        for (DynamicObject obj : cols) {
            attachmentId = obj.getLong("fbasedataid_id");
            dynamicObject = (DynamicObject) obj.get("fbasedataid");
            attachmentInfo = new HistoricAttachmentEntityImpl();
            // The name is set only when the base data object is loaded, but the url id is always
            // set, even when it is 0.
            if (null != dynamicObject) {
                attachmentName = dynamicObject.getLocaleString("name");
                attachmentInfo.setName(attachmentName);
            }
            attachmentInfo.setUrlId(attachmentId);
            taskCoordinateAttachmentInfos.add(attachmentInfo);
        }
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        return taskCoordinateAttachmentInfos;
    }

    /**
     * 获取协办任务处理成功的提示信息
     */
    protected String getTaskCoordinaterpSucMsg() {
        return ResManager.loadKDString("协办任务处理成功。","ApprovalPluginNew_26", "bos-wf-formplugin");
    }

    public ILocaleString getCaptainForInitial(Map<String, Object> customParams, Boolean isPCShow) {
        Object object = customParams.get("taskHandleContext");
        if (null == object)
            return new LocaleString("");
        TaskHandleContext context = (TaskHandleContext) object;
        TaskInfo task = context.getTask();
        if (null == task)
            return new LocaleString("");
        return getCaptain(isPCShow, context);
    }

    protected ILocaleString getCaptain(Boolean isPCShow, TaskHandleContext context) {
        TaskInfo entity = context.getTask();
        ILocaleString captain = null;
        // isPCShow is unboxed here, so a null value throws.
        if (isPCShow) {
            captain = entity.getCaptionPC();
        } else {
            captain = entity.getCaptionMob();
        }
        // With no configured caption, a title is generated instead. On PC it is built from the
        // starter and the entity name; on mobile it is the entity name, or a deleted-bill prompt.
        if (null == captain || !WfUtils.isNotEmpty(captain)) {
            // 获取生成的标题
            ILocaleString entityName = entity.getEntityName();
            // PC 端标题由流程申请人和单据名称组成
            if (isPCShow) {
                return WfMultiLangUtils.getMultiLangValueCaption(entity.getStartName(), entityName);
            } else {
                if (context.getBillExist()) {// 若单据存在
                    return entityName;
                } else {
                    return WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除", "WFMultiLangConstants_12",
                            "bos-wf-engine");
                }
            }
        }
        return captain;
    }

    public Map<String, Object> getBizApplierInfo(Long processInstanceId) {
        RuntimeService runtimeService = this.getRuntimeService();
        Map<String, Object> bizApplierInfo = runtimeService.findBizApplierInfoByProcessInstanceId(processInstanceId);
        return bizApplierInfo;
    }

    public void setPreOpenForm(PreOpenFormEventArgs e, Boolean isPCShow) {
        FormShowParameter parameter = ((FormShowParameter) e.getSource());
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<String, Object>();
        }
        Object pCaption = customParams.get("pCaption");
        Object entityNumber = customParams.get("entityNumber");
        Object control = customParams.get("control");
        String caption = null;
        // 部分缓存信息为空
        if (WfUtils.isEmptyString(entityNumber) || WfUtils.isEmptyString(control)
                || WfUtils.isEmptyString(pCaption)) {
            // 重新获取上下文对象
            customParams.put("queryScene", "getCaptain");
            TaskHandleContext context = getTaskInfo(customParams);
            customParams.remove("queryScene");
            if (WfUtils.isEmptyString(pCaption)) {
                // getCaptainForInitial reads the context from the map, so it is added here and
                // removed again afterwards.
                customParams.put("taskHandleContext", context);
                ILocaleString captain = getCaptainForInitial(customParams, isPCShow);
                caption = WfUtils.getLocaleValue(captain);
                customParams.remove("taskHandleContext");
            } else {
                caption = pCaption.toString();
            }
            // The caption is applied before the null check, so the form still gets a title when no
            // task context is found.
            parameter.setCaption(caption);
            if (context == null || context.getTask() == null)
                return;
            TaskInfo taskInfo = context.getTask();
            // 缓存获取不到时，重新赋值
            customParams.put("entityNumber", taskInfo.getEntityNumber());
            customParams.put("control", taskInfo.getControl());
            customParams.put("processDefinitionId", taskInfo.getProcessDefinitionId());
            customParams.put("processInstanceId", taskInfo.getProcessInstanceId());
            customParams.put("category", taskInfo.getCategory());
            customParams.put("taskdefinitionkey",taskInfo.getTaskDefinitionKey());
        }

        // If all three cached values were present, caption is still null here and pCaption, or "",
        // is used.
        if (WfUtils.isEmpty(caption)) {
            caption = WfUtils.isNotEmptyString(pCaption) ? pCaption.toString() : "";
            parameter.setCaption(caption);
        }
        // The app id defaults to "wf" only when the caller has not set one.
        if (parameter.getAppId() == null) {
            parameter.setAppId("wf");
        }
    }

    public void setTaskDealPanelDetail() {
        // 是否显示底部审批操作按钮（用户无任务时，不显示）
        Boolean showTaskDealPanel = Boolean.parseBoolean(getPageCache().get("showTaskDealPanel"));
        this.getView().setVisible(showTaskDealPanel, "flexpanelap3");// 是否显示处理面板
        // 是否显示转交按钮
        if (showTaskDealPanel) {
            // The transfer button is only updated when the panel is shown.
            this.getView().setVisible(Boolean.parseBoolean(getPageCache().get("btntransfer")), "btntransfer");
        }
    }

    /**
     * 移动端提交审批数据
     */
    public void showSubmitDataForMob(IFormView view, ILocaleString approvalMsg) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // decision, isBackToBackVote and isYunzhijiaTask must be present in the custom params;
        // toString on a missing value throws.
        String checkedValue = params.get("decision").toString();
        // 用于判断是用pc处理的还是用移动端处理的
        String isPCShow = (String) params.get("isPCShow");
        getPageCache().put("taskid", (String) params.get("taskid"));
        getPageCache().put("executionid", (String) params.get("executionid"));
        getPageCache().put("businesskey", (String) params.get("businesskey"));
        getPageCache().put("isPCShow", isPCShow);
        Object realFormKey = params.get("realFormKey");
        if (null != realFormKey) {
            getPageCache().put("realFormKey", realFormKey.toString());
        }
        boolean subscribeSign = false;
        Boolean.valueOf(Boolean.parseBoolean(params.get("isBackToBackVote").toString()));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());
        String nodeType = isYunzhijiaTask ? "YunzhijiaTask" : "AuditTask";// 用于查询敏感字段
        // 敏感字段有变更时弹出提示表单
        if (ApprovalPluginUtil.senstiveFieldChangeShowForm(this.getView(), this, this.getTaskService(),
                getAuditType(checkedValue), "mob", nodeType)) {
            // Submission stops here when the sensitive-field prompt form has been shown.
            return;
        }

        // 判断页面是否加载完毕
        String billLoadingNotEnded = getPageCache().get("billLoadingNotEnded");
        // Any non-empty marker means the bill is still loading. The tip is shown for 3000 ms.
        if (WfUtils.isNotEmpty(billLoadingNotEnded)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前页面未加载结束，请稍后提交。","ApprovalPagePluginNew_39", "bos-wf-formplugin"),
                    3000);
            return;
        }

        JSONObject arg = showSubmitApprovalData(approvalMsg, subscribeSign, view.getPageId(), checkedValue,
                getPageCache().get("dataItems"));
        arg.put("isPCShow", isPCShow);
        // 审批意见是否必输
        arg.put("mustInputForApprovalMsg", Boolean.valueOf(
                ApprovalPluginUtil.isMustInputForApprovalMsg(this.getView(), "textareafield_msg")));
        // The success page is shown only when submitData returns true.
        Boolean isSubmitSuccess = submitData(arg);
        if (isSubmitSuccess) {
            String preTitle = ResManager.loadKDString("操作","ApprovalPluginNew_29", "bos-wf-formplugin");
            ApprovalPluginUtil.showApprovalMobSuccessPage(preTitle, null, view);
        }
    }

}
