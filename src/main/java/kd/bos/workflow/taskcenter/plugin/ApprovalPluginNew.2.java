package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.util.ShowForm;
import kd.bos.workflow.taskcenter.plugin.util.ShowFormResult;

/**
 * Approval page plugin for task processing. It copies task data into the page cache as string
 * values and shows the bill form, either as a form or in an iframe.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    /**
     * Both fields are filled lazily and then kept for the life of this plugin instance. They are
     * never refreshed once they hold a non-null value.
     */
    FlowElement elements = null;
    TaskHandleContext context = null;
	
    /**
     * Collects task values into one string map and writes them to the page cache in a single put.
     * With no task entity, only taskId (falling back to tId) and processInstanceId from the custom
     * params are cached. The URL and task-existence flags are added in both cases.
     */
    private void setPageCacheForTaskInfo(TaskHandleContext taskInfos, Map<String, Object> customParams) {

        TaskInfo entity = taskInfos.getTask();
        Map<String, String> cacheMap = new HashMap<>(33);

        if (null != entity) {
            // 页面获取Bill数据
            String entitynumber = entity.getEntityNumber();
            String businesskey = entity.getBusinessKey();

            Boolean isBillExist = taskInfos.getBillExist();
            //是否是抄送
            Object onlyView = taskInfos.getOnlyView();
            //任务类型
            String type = taskInfos.getType();
            Long taskid = taskInfos.getTaskId();
            Long processInstanceId = entity.getProcessInstanceId();
            Long executionid = entity.getExecutionId();
            Long processDefinitionId = entity.getProcessDefinitionId();

            String taskdefinitionkey = null == entity.getTaskDefinitionKey() ? "" : entity.getTaskDefinitionKey();
            Long parenttaskid = entity.getParentTaskId();
            String entityname = entity.getEntityName().getLocaleValue();
            String subject = entity.getSubject().getLocaleValue();
            String startName = null;
            ILocaleString startNameLoc = entity.getStartName();
            if (null != startNameLoc) {
                startName = startNameLoc.getLocaleValue();
                // A locale value equal to the literal text "null" is treated as missing, and the
                // zh_CN value is used instead.
                if ("null".equals(startName)) {
                    startName = startNameLoc.getLocaleValue_zh_CN();
                }
            }

            UserTask flowElement = taskInfos.getFlowElement();
            Long starterid = entity.getStarterId();
            //判断是do_transfer的动作有没有的权限
            Boolean isAllowTransfer = ApprovalPluginUtil.isAllowTransfer(flowElement, taskInfos.getTask());

            //是否允许加签（审批节点按会签设置）
            Boolean isAllowAddSign = Boolean.FALSE;
            //获取当前节点编号
            String curNode = "";
            if (null != flowElement) {
                if (AuditTask.class.isInstance(flowElement)) {
                    AuditTask auditElement = (AuditTask) taskInfos.getFlowElement();
                    isAllowAddSign = auditElement.isCountersigned();
                }
                curNode = flowElement.getNumber();
            }

           //获取是否是委托任务
            Boolean isDelegateTask = taskInfos.getDelegate();
            // A missing delegate flag is cached as "false", so readers of the cache never see an
            // empty value.
            cacheMap.put( "isDelegateTask", null == isDelegateTask ? "false" : isDelegateTask.toString());


            //封装委托处理的权限
            if (isDelegateTask != null && isDelegateTask) {
                Boolean trustHandle = WfConfigurationUtil.isTrustHandle();
                if (trustHandle) {
                    isAllowAddSign = Boolean.FALSE;
                }
            }
            cacheMap.put("allowaddsign", String.valueOf(isAllowAddSign));
            cacheMap.put("isAllowTransfer", String.valueOf(isAllowTransfer));
            cacheMap.put("taskid", String.valueOf(taskid));
            cacheMap.put("businesskey", businesskey);
            cacheMap.put("executionid", String.valueOf(executionid));
            cacheMap.put("processInstanceId", String.valueOf(processInstanceId));
            cacheMap.put("processDefinitionId",String.valueOf(processDefinitionId));
            cacheMap.put("taskdefinitionkey", taskdefinitionkey);
            cacheMap.put("category", Optional.ofNullable(entity.getCategory()).orElse(""));
            cacheMap.put("fromHistory", String.valueOf(taskInfos.isFromHistory()));
            cacheMap.put("entitynumber", entitynumber);
            cacheMap.put("entityname", WfUtils.isNotEmptyString(entityname) ? entityname : "");
            cacheMap.put("startName", WfUtils.isNotEmpty(startName) ? startName : "");
            cacheMap.put("subject", WfUtils.isNotEmpty(subject) ? subject : "");
            cacheMap.put("starterid", WfUtils.isNotEmpty(starterid) ? starterid.toString() : "");
            // A missing parent task id is cached as "0" rather than an empty string.
            cacheMap.put("parenttaskid", WfUtils.isEmpty(parenttaskid) ? "0" : String.valueOf(parenttaskid));
            //判断是否只读 抄送
            if (null != onlyView) {
                cacheMap.put("onlyView", onlyView.toString());
            }
            cacheMap.put("tasktype", type);

            ILocaleString startNameFormat = null;
            // The formatted starter name is taken from the historic or runtime entity. Other
            // entity types, or a null result, fall back to the plain start name.
            if (entity instanceof HistoricTaskInstanceEntity) {
                startNameFormat = ((HistoricTaskInstanceEntity) entity).getStartNameFormat();
            } else if (entity instanceof TaskEntity) {
                startNameFormat = ((TaskEntity) entity).getStartNameFormat();
            }

            //统一业务数据单据发起人取法
            if (null == startNameFormat)
                startNameFormat = entity.getStartName();
            cacheMap.put("bizStarterName", null == startNameFormat ? "" : startNameFormat.getLocaleValue());
            cacheMap.put("bizStarter", String.valueOf(entity.getStarterId()));
            if (WfUtils.isNotEmpty(entity.getValidateOperation())) {
                cacheMap.put("validateOperation", entity.getValidateOperation());
            }

            cacheMap.put("isBillExist", isBillExist.toString());
            Boolean isPCShow = taskInfos.getPcShow();
            cacheMap.put("isPCShow", isPCShow.toString());

            //移动端且单据存在时，缓存移动端标题
            if (!isPCShow && null != isBillExist && isBillExist) {
                String subjectformob = null;
                ILocaleString mobSubject = getTaskService().getSubjectValue(businesskey, entitynumber, Boolean.FALSE);
                if (mobSubject != null) { //有可能单据查不到，标题为空
                    subjectformob = mobSubject.getLocaleValue();
                }
                cacheMap.put("subjectformob", subjectformob);
            }

            //单据表单key
            String formKey = taskInfos.getFormKey();
            if (WfUtils.isNotEmpty(formKey)) {
                cacheMap.put("formkey", formKey);
            }

            //手机单据表单key
            String mobileFormKey = taskInfos.getMobileFormKey();
            if (WfUtils.isNotEmpty(mobileFormKey)) {
                cacheMap.put("mobileformkey", mobileFormKey);
            }

            String realFormKey = null;
            if (isPCShow) {
                realFormKey = formKey;
            } else {
                realFormKey = mobileFormKey;
                // The "&mfm" suffix marks the mobile form model type. realFormKey keeps the
                // suffix.
                if (mobileFormKey.endsWith("&mfm")) {
                    // 标记移动表单的模型类型
                    cacheMap.put("modelType", "&mfm");
                }
            }
            cacheMap.put("realFormKey",realFormKey);
            cacheMap.put("SUSPENSIONSTATE", entity.getSuspensionState());
            cacheMap.put("ACTIVESTATE", String.valueOf(entity.isActive()));

            cacheMap.put("BILLNO", entity.getBillNo());
            cacheMap.put("CURNODE", curNode);

            cacheMap.put("processingMobilePage", entity.getProcessingMobilePage());
        	//设置处理人
            if(entity instanceof HistoricTaskInstanceEntity) {
            	
            	Long assigneeId = ((HistoricTaskInstanceEntity) entity).getAssigneeId();
            	if (WfUtils.isNotEmpty(assigneeId)) {
                    cacheMap.put("assigneeid", assigneeId.toString());
                }
            }

            cacheMap.put("taskcontrol", String.valueOf(entity.getControl()));
        }else if(null != taskInfos){
            //任务实体为空，要把参数放入缓存中

            Object taskId = customParams.get("taskId");
            if (WfUtils.isEmptyString(taskId)) {
                taskId = customParams.get("tId");
            }
            if (WfUtils.isNotEmptyString(taskId)) {
                cacheMap.put("taskid", taskId.toString());
            }

            Object processInstanceId = customParams.get("processInstanceId");
            if (WfUtils.isNotEmptyString(processInstanceId)) {
                cacheMap.put("processInstanceId", processInstanceId.toString());
            }


        }
        cacheMap.put("isShowByURL", String.valueOf(taskInfos.isShowByURL()));
        cacheMap.put("isTaskExist", String.valueOf(taskInfos.getTaskExist()));

        WfUtils.getCacheMapForFilter(cacheMap);
        // The cache is written only when the map still has entries after the filter call.
        if(WfUtils.isNotEmptyForMap(cacheMap)) {
            this.getPageCache().put(cacheMap);
        }
        
    }
    
    /**
     * Shows a bill from another application by hiding the bill panel and loading formkey as the
     * iframe source in the html control.
     */
    protected void showOtherBill(String formkey) {
    	//对于其他非bos的应用显示，需要使用html的方式
    	this.getView().setVisible(Boolean.FALSE,"flexpanel_yyym");
    	this.getView().setVisible(Boolean.TRUE,"flexpanel_html");
    	Html htmlap = this.getView().getControl("htmlap");
    	htmlap.setConent("<iframe style=\"width:100%;height:100%\" src=" + formkey + "></iframe>");
    }

    
    private void setPageCacheForYzj(UserTask element,Map<String, String> cacheMap) {
    	
    	//云之家任务
    	Boolean isYunzhijiaTask = Boolean.FALSE;
        //云之家任务是否为背靠背投票
        Boolean isBackToBackVote = Boolean.FALSE;
    	// isAssignableFrom also matches subclasses of YunzhijiaTask. The back-to-back vote flag
    	// can only be true for Yunzhijia tasks.
    	if(YunzhijiaTask.class.isAssignableFrom(element.getClass())) {
    		isYunzhijiaTask = Boolean.TRUE; //是云之家任务
            if(((YunzhijiaTask)element).getBackToBackVote()){
                isBackToBackVote = Boolean.TRUE;//云之家背靠背投票任务
            }
    	}
    	//设置是否是云之家任务
    	cacheMap.put("isYunzhijiaTask", isYunzhijiaTask.toString());
        //设置是否是云之家背靠背投票任务
        cacheMap.put("isBackToBackVote", isBackToBackVote.toString());
    	
    }
	
	/**
	 * Built once from the form's custom params and then reused. getTypeFromParams runs on the same
	 * map before the context is built from it.
	 */
	protected TaskHandleContext getTaskHandleContext() {
        if(context != null) {
            return context;
        }
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        ApprovalPluginUtil.getTypeFromParams(customParams);
        context = getTaskInfoByParams(customParams);
        return context;
	}
	
	
	/**
	 * Reads processDefinitionId, processInstanceId and taskdefinitionkey from the page cache, so
	 * it must run after setPageCacheForTaskInfo has stored them. A null lookup result is not
	 * memoized, so the lookup is repeated on the next call.
	 */
	public  FlowElement getAuditTaskElements() {
        if (elements != null) {
            return elements;
        }
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId( getPageCache().get("processInstanceId"));
        String taskdefinitionkey = getPageCache().get("taskdefinitionkey");
        elements = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
        return elements;

    }
	
    /**
     * Caches button visibility as "true"/"false" strings under the button keys.
     */
    protected void setPageCacheForElementButtonVisible(UserTask element, Map<String, String> cacheMap, TaskHandleContext context) {
           
        // 转办显隐
    	Boolean isAuditTask = AuditTask.class.isInstance(element);
        Boolean btntransferVisible = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());
        Boolean btnCoordinateVisible = element.isAllowCoordinate();
        
        // 转办协调面板（只对审批节点）
        Boolean isShowTaskDealPanelFinal = Boolean.FALSE;
        if(isAuditTask) {
        	// The deal panel appears only on audit nodes and follows the transfer permission as
        	// computed before the delegate rule below. The delegate rule therefore does not hide
        	// the panel.
        	isShowTaskDealPanelFinal = btntransferVisible;
        }

        //委托不能进行 转办和协调
        String isDelegateTask = getPageCache().get("isDelegateTask");
        // Depends on isDelegateTask already being cached by setPageCacheForTaskInfo. An absent
        // value leaves both buttons as computed.
        if(!WfUtils.isEmpty(isDelegateTask) && Boolean.parseBoolean(isDelegateTask)  && WfConfigurationUtil.isTrustHandle()){
            btntransferVisible =Boolean.FALSE;
            btnCoordinateVisible =Boolean.FALSE;
        }

        // 抄送显隐
        Boolean isShowCirculateBtn = ApprovalPluginUtil.isAllowCirculate(element, context.getTask());
        
        //挂起
        Boolean isManualSuspend = isManualSuspend();

        cacheMap.put("btntransfer", btntransferVisible.toString());
        cacheMap.put("btncoordinate", btnCoordinateVisible.toString());
        cacheMap.put("showTaskDealPanel", isShowTaskDealPanelFinal.toString());
        cacheMap.put("btncirculation", isShowCirculateBtn.toString());
        cacheMap.put("manualSuspend", isManualSuspend.toString());
    }

    /**
     * A task counts as manually suspended only when a suspension state is cached and it differs
     * from the ACTIVE state code. An empty state means not suspended.
     */
    protected boolean isManualSuspend(){
        boolean isManualSuspend = false;
        String suspensionState = getPageCache().get("SUSPENSIONSTATE");
        if(WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)){
            isManualSuspend = true;
        }
        return isManualSuspend;
    }

    /**
     * Builds the decision radio list for the node. Options without an audit type are skipped. The
     * raw option list, including null or empty, is cached before that filtering.
     */
    private void setApprovalDecisionsByInit(UserTask elements,Map<String, String> cacheMap) {

		List<Map<String, Object>> decisionList = new ArrayList<>();
		HashMap<String, Object> mapParam = null;
    	Map<String, Boolean> decisionIsMore = new HashMap<>();
    	Map<String, Object> decisionsInfoMap = new HashMap<>();
        int decisionApproval = 0;
        int decisionReject = 0;
        int decisionTerminate = 0;
        
        String decisionValue = null;
        String decisionText = null;
        Boolean isSelect = Boolean.FALSE;
        String auditType = null;
        
        //获取审批意见(设置在用户节点上的)
        List<DecisionOption> decisionOptions = elements.getDecisionOptions();
        //缓存审批意见
        getPageCache().put("decisionOptions", SerializationUtils.toJsonString(decisionOptions));
        
        if(null != decisionOptions && 0 != decisionOptions.size()){

            Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
            String multiKey = null;
            ILocaleString decisionName = null;
            boolean cancelDefaultDecision = WfConfigurationUtil.isCancelDefaultDecision();
            for(DecisionOption d :decisionOptions) {

                auditType = d.getAuditType();
                if(WfUtils.isEmpty(auditType)){
                    continue;
                }
                multiKey = BpmnModelUtil.getDecisionNameMultiKey(elements.getId(),d.getId());
                // Uses the process instance's localized decision name when one exists, otherwise
                // the name stored on the option.
                decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId ,multiKey, d.getName());
                if(null != decisionName){
                    decisionText = decisionName.getLocaleValue();
                }else{
                    decisionText = d.getName();
                }
                
                // Encodes text, number and audit type in one value, e.g. text "Agree", number
                // "D01", type "approve" gives "Agree_and_D01_and_approve".
                decisionValue = decisionText + "_and_" + d.getNumber() + "_and_" + auditType;
                mapParam = new HashMap<>();
				mapParam.put("approvaldecisionvalue", decisionValue);
				mapParam.put("approvaldecisiontext", decisionText);
                // Keyed by the option number, so two options with the same number in one map
                // cannot clash. Each option gets its own map.
                mapParam.put(d.getNumber(),decisionName);

                // Only the first option flagged as default is preselected, and only when default
                // decisions are not cancelled by configuration.
                if(!cancelDefaultDecision && !isSelect && d.isDefaultDecision()){
    				isSelect = Boolean.TRUE;
    				mapParam.put("approvaldecisionselect", Boolean.TRUE);
    			}else{
    				mapParam.put("approvaldecisionselect", Boolean.FALSE);
    			}
				decisionList.add(mapParam);
                // Mobile mode key is the lowercased option number plus "mobMode", e.g. "D01" gives
                // "d01mobMode".
                cacheMap.put(d.getNumber().toLowerCase() + "mobMode", decisionValue);
				if("approve".equals(auditType)) {
					decisionApproval++;//当意见分类为通过
				}
				// forceReject is counted together with reject.
				if("reject".equals(auditType) || "forceReject".equals(auditType)) {
					decisionReject++;//当意见分类为拒绝
				}
				if("terminate".equals(auditType)) {
					decisionTerminate++;//当意见分类为终止
				}

            }
			// If no option was flagged as default, the first listed option is preselected instead.
			// Here !isSelect is always true, so the value put is true.
			if(!cancelDefaultDecision &&  !isSelect && !decisionList.isEmpty()) {
				decisionList.get(0).put("approvaldecisionselect", !isSelect);
			}
        }
        decisionIsMore.put("decisionApprovalMore", decisionApproval > 1);
        // Reject and terminate are counted together. For example, one reject and one terminate
        // option gives true, while two approve options and nothing else gives false.
        decisionIsMore.put("decisionNotApprovalMore", (decisionReject + decisionTerminate) > 1);
        decisionsInfoMap.put("decisionIsMore", decisionIsMore);
        decisionsInfoMap.put("decisionList", decisionList);
        cacheMap.put("decisionsInfoMap", SerializationUtils.toJsonString(decisionsInfoMap));
        logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPluginNew.setApprovalDecisionsByInit(UserTask, Map<String, String>):" + decisionsInfoMap);

    }
    
    // 单据展示
    private void showBillPage(TaskHandleContext context) {

        // Shows the audit-node bill in flexpanel_yyym and hides the iframe panel.
        this.getView().setVisible(Boolean.TRUE, "flexpanel_yyym");
        this.getView().setVisible(Boolean.FALSE, "flexpanel_html");
        
        String formkey = getPageCache().get("realFormKey");
        ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_AUDIT, formkey)
                .setPageCache(this.getView().getPageCache())
                .setTargetKey("flexpanel_yyym")
                .setParameterType(getView().getFormShowParameter().getCustomParam("type"))
                .build();
        
        boolean success = showFormResult.isSuccess();
        // On PC only the "no bill page" label is toggled. Mobile uses the separate exception
        // panels.
        if(context.getPcShow()){
            this.getView().setVisible(!success, "label_noshowbillpage");
        }else{
            setBillExceptionInfo(success,
                    context.getBillExist(),
                    "flexpanelap_billexception",
                    "label_noshowbillpage",
                    "flexpanelap_billnotexist",
                    "imageap_billnotexist",
                    "flexpanel_yyym");
        }
        if(success){
        	FormShowParameter parameter = showFormResult.getParameter();
        	// The archive route is set on the parameter before the form is shown.
        	ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
            showForm(parameter);
            return;
        }
        getView().showErrorNotification(showFormResult.getErrorMsg());
    }
  //处理字段的隐藏性
    private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
        // Returns the field numbers marked hidden in the PC or the mobile page config, depending
        // on pcShow. The list is empty when the node has no bill setting or the matching config is
        // empty.
        List<String> disVisbleNumber = new ArrayList<>();
        BillSetting billSetting = currentNode.getBillSetting();
        if (billSetting == null) return disVisbleNumber;
        if (pcShow) {
            List<BillPageAttributeConfigEntity> pcConfigs = (billSetting).getPageAttrConfig();
            if ((pcConfigs != null) && (!pcConfigs.isEmpty())) {
                for (BillPageAttributeConfigEntity cfg : pcConfigs) {
                    if (cfg.isHide())
                        disVisbleNumber.add(cfg.getFieldnumber());
                }
            } else {
                return disVisbleNumber;
            }
        } else {
            List<BillPageAttributeConfigEntity> mobileConfigs = (billSetting).getMobilePageAttrConfig();
            if ((mobileConfigs != null) && (!mobileConfigs.isEmpty())) {
                for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
                    if (cfg.isHide())
                        disVisbleNumber.add(cfg.getFieldnumber());
                }
            }
        }
        return disVisbleNumber;
    }

    protected void setBillExceptionInfo(Boolean isBillPageExist, Boolean isBillDataExist, String billPanelException, String billPageNoExistLabel, String billDataNoExistPanel, String billDataNoExistImageKey, String billPanelNormal) {
        // The exception panel replaces the normal panel when the bill page failed to build or the
        // bill data does not exist.
        Boolean isShowBillPanelException = !isBillPageExist || !isBillDataExist;
        this.getView().setVisible(isShowBillPanelException, billPanelException);
        this.getView().setVisible(!isShowBillPanelException, billPanelNormal);
        if (isShowBillPanelException) {
            // Inside the exception panel, the label covers a missing page when the data exists. A
            // missing bill shows the no-data panel with its image.
            this.getView().setVisible(isBillDataExist, billPageNoExistLabel);
            this.getView().setVisible(!isBillDataExist, billDataNoExistPanel);
            if (!isBillDataExist) {
                Image billImageLabel = getControl(billDataNoExistImageKey);
                billImageLabel.setUrl(PictureResourceEnum.MOBILE_BILL_NOTEXIST.getValue());
            }
        }
    }

    /**
     * User-node variant of showBillPage. It passes a close callback and this page as parent, and
     * uses flexpanelap_bill as the normal panel. It does not make flexpanel_yyym visible.
     */
    protected void showBillInfoForUserTask(Object type,CloseCallBack callBack,Boolean isPCShow, TaskHandleContext context,String targetKey){

		this.getView().setVisible(Boolean.FALSE,"flexpanel_html");
        
        String formkey = getPageCache().get("realFormKey");

        ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_USER, formkey)
                .setPageCache(getView().getPageCache())
                .setTargetKey(targetKey)
                .setParameterType(type)
                .setCallBack(callBack)
                .setParentPageId(getView().getPageId())
                .build();
        boolean success = showFormResult.isSuccess();
        if(context.getPcShow()){
            this.getView().setVisible(!success, "label_noshowbillpage");
        }else{
            setBillExceptionInfo(success,
                    context.getBillExist(),
                    "flexpanelap_billexception",
                    "label_noshowbillpage",
                    "flexpanelap_billnotexist",
                    "imageap_billnotexist",
                    "flexpanelap_bill");
        }
        if(success){
        	FormShowParameter parameter = showFormResult.getParameter();
        	ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
            showForm(parameter);
            return;
        }

        getView().showErrorNotification(showFormResult.getErrorMsg());
    }

	
}
