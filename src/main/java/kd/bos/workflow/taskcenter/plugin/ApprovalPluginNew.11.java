package kd.bos.workflow.taskcenter.plugin;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.login.util.ThirdLightAppUtils;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.entity.ApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.entity.MobileApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.entity.YzjParam;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	/**
	 * Filled lazily from the page cache by getDecisionOptionList.
	 */
	protected List<DecisionOption> decisionOptionList = null;
	protected List<Boolean> isOpenAfterParticipantList = null; // 节点配置的是否跳转下一节点的标准
	
	/**
	 * 缓存下一节点所有参与人ID
	 * @param returnList
	 */
	protected void setPageCacheForAllPersonList(List<Object> returnList){
		String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
		// Reads the list under the plain key but writes the merged list under the "_new" key, so
		// the original allow list is kept. Entries from returnList come first. If both are null,
		// an empty JSON list is written.
		List<Long> allowList = (List<Long>)WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_allow_list"+taskdefinitionkey),java.util.List.class);
		List<Object> newAllowList = new ArrayList<Object>();
		if(returnList != null){
			newAllowList.addAll(returnList);
		}
		if(allowList != null){
			newAllowList.addAll(allowList);
		}
		getPageCache().put("btnAllowNextPerson_allow_list_new"+taskdefinitionkey, SerializationUtils.toJsonString(newAllowList));
	}
	/**
	 * 获取MToolbar标识
	 * @param view
	 * @param defaultMtoolbarap 默认MToolbar名称
	 * @return
	 */
	public String getMToolbarName(IFormView view,String defaultMtoolbarap){
		// Falls back to the default name when the custom parameter is absent or empty.
		String mToolbarName = (String) view.getFormShowParameter().getCustomParam("mToolBarButtonsName");
		if(WfUtils.isEmpty(mToolbarName)){
			mToolbarName=defaultMtoolbarap;
		}
		return mToolbarName;
	}

	/**
	 * 判断加签是否已经执行
	 * @return
	 */
	public boolean needCheck(){
		// True only while "signSucess" has never been stored. Any stored value means the add-sign
		// has already run.
		String singSucess = (String)this.getPageCache().get("signSucess");
		if (null == singSucess) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 格式化适配移动端的任务不存在的信息
	 * @param taskNotExistReason 任务不存在的信息
	 * @return
	 */
	public String getTaskNotExistInfo(String taskNotExistReason){
		return ApprovalPluginUtil.getTaskNotExistInfo(taskNotExistReason);
	}
	
	/**
	 * 加签回调，此处不做处理
	 * 
	 * @param evt
	 */
	public void signCallback(SignCallbackEvent evt) {
	}
 
	
	/**
	 * 提交前触发自定义事件，获取追加的变量
	 * @param variables
	 * @return
	 */
	protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables,DecisionOption decisionOption,String scene) {
		// Fired through the form's plugin proxy so other plugins can add variables or cancel. The
		// same args object carries their results back.
		BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(getView(), "keyForAppointBeforeSubmit","beforeSubmitCustomEvent",null,variables,scene,decisionOption,getAuditTaskElements(),getTaskHandleContext());
        FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
	}
	
	/**
	 * 根据编码获得当前单据的审批动作
	 * 
	 * @param key
	 * @return
	 */
	protected DecisionOption getClickDecisionOption(String key) {
		DecisionOption decisionOption = null;
		decisionOptionList = getDecisionOptionList();
		if(decisionOptionList != null && decisionOptionList.size() > 0){
	        for (DecisionOption decisionOptionOne : decisionOptionList) {
	            // Matching ignores case and the first match wins. key must be non-null whenever
	            // options exist.
	            if (key.equalsIgnoreCase(decisionOptionOne.getNumber())) {
	                decisionOption = decisionOptionOne;
	                break;
	            }
	        }
		}
        return decisionOption;
    }
	
	protected String getAuditType(String str){
		String auditType = "";
		if(WfUtils.isNotEmpty(str)){
			// Returns the third "_and_" segment, so "a_and_b_and_c" gives "c". Fewer than three
			// segments, or an empty input, gives "".
			String[] strArray = str.split("_and_");
			if(!WfUtils.isNotEmptyForArrays(strArray) || strArray.length <= 2){
				return auditType;
			}
			auditType =strArray[2];
		}
		return auditType;
	}

	protected List<DecisionOption> getDecisionOptionList() {
		// Loads lazily and reloads while the list is empty. It stays null when the cache has no
		// entry.
		if (decisionOptionList == null || decisionOptionList.isEmpty()) {
			String decisionOptions = getPageCache().get("decisionOptionList");
			if (WfUtils.isNotEmpty(decisionOptions)) {
				decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
			}
		}
		return decisionOptionList;
	}
	

	protected Map<String, String> getApprovalDefaultSetting() {
		Map<String, String> map = new HashMap<String, String>(17);

		map.put("discussname", ResManager.loadKDString("讨论", "ApprovalPageMobPlugin_18", "bos-wf-formplugin", new Object[0]));
		map.put("btnwithdrawname", ResManager.loadKDString("撤回任务", "ApprovalPageMobPlugin_12", "bos-wf-formplugin", new Object[0]));
		map.put("btnwithdrawprocessname", ResManager.loadKDString("撤销流程", "ApprovalPageMobPlugin_41", "bos-wf-formplugin", new Object[0]));
		map.put("btnviewflowchartname", WFMultiLangConstants.getFlowChartName());  
		map.put("btnprecomputator", WFMultiLangConstants.getPreComputatorName()); 
		map.put("btnallapprovalrecord", WFMultiLangConstants.getAllApprovalRecordName());
		map.put("btnremindername", WfConfigurationUtil.getUrgeName());
		// The coordinate name is inserted into the localised "%s" template.
		map.put("mbaritem_coordinatename", String.format(ResManager.loadKDString("%s处理", "ApprovalPageMobPlugin_10", "bos-wf-formplugin", new Object[0]), new Object[] { WfConfigurationUtil.getCoordinateName() }));
		map.put("btntransfername", WfConfigurationUtil.getTransferName());
		map.put("btncirculationname", WfConfigurationUtil.getCirculationName());
		map.put("btncoordinatename", WfConfigurationUtil.getCoordinateName());	 
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());	
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());	 
		map.put("btnaddsignname", WFMultiLangConstants.getTitleAddSign());
		map.put("groupdiscussname", WFMultiLangConstants.getGroupDiscussName());	
		map.put("reviewdiscussname", WFMultiLangConstants.getReviewDiscussName());	
		map.put("mbaritem_approvalname",
		ResManager.loadKDString("同意", "ApprovalPageMobPlugin_7", "bos-wf-formplugin", new Object[0]));
		
		return map;
	}

	/**
	 * 缓存当前审批页面所有按钮字段的名称
	 * @param originalMap 需要缓存的原有信息
	 */
	protected void setPageCacheForApprovalSetting(Map<String, String> originalMap) {
		// Nothing is cached for a null or empty map, or when there is no page cache.
		if(null == originalMap || originalMap.isEmpty() ||  null == this.getPageCache()){
			return;
		}
		Map<String,Object> extMap = new HashMap<>();
		String extCacheValue = this.getPageCache().get("approvalbuttonnamecachekey");
		if(null != extCacheValue && !extCacheValue.isEmpty()){
			// A parse failure is only logged, so extMap stays empty and originalMap is cached
			// unchanged.
			try {
				extMap = SerializationUtils.fromJsonString(extCacheValue,Map.class);
			} catch (Exception e) {
				logger.info(WfUtils.getExceptionStacktrace(e));
			}
		}
		// Without stored overrides, every default name is cached as is. put(Map) stores each entry
		// under its own key.
		if(extMap.isEmpty()){
			this.getPageCache().put(originalMap);
			return;
		}
		Iterator<Map.Entry<String, String>> ite = originalMap.entrySet().iterator();
		Map.Entry<String,String> entry = null;
		String entryKey = null;
		Object extMapValue = null;
		ILocaleString localString = null;
		logger.info("setPageCacheForApprovalSetting extMap : " + extMap);
		while(ite.hasNext()){
			entry = ite.next();
			if(null == entry){
				continue;
			}
			entryKey = entry.getKey();
			if(!extMap.containsKey(entryKey)){
				continue;
			}
			extMapValue = extMap.get(entryKey);
			// A String override replaces the name directly. A Map is read as a multilingual value
			// and is used only when its current-locale text is non-empty. Other types are ignored.
			// This mutates the caller's originalMap in place.
			if(extMapValue instanceof String){
				entry.setValue(extMapValue.toString());
			} else if(extMapValue instanceof Map){
				localString = WfMultiLangUtils.getMultiLangValue((Map<String,String>)extMapValue);
				if(null != localString && !WfUtils.isEmpty(localString.getLocaleValue())){
					entry.setValue(localString.getLocaleValue());
				}
			}
		}
		logger.info("setPageCacheForApprovalSetting originalFinalMap : " + originalMap);
		this.getPageCache().put(originalMap);
		return;
	}

	protected boolean canShowPreComputerBtn() {
		boolean result = false;

		String processInstanceId = this.getPageCache().get("processInstanceId");
		if (WfUtils.isEmpty(processInstanceId)) {
			return result;
		}
		// Throws NumberFormatException if the cached id is not numeric.
		Long procInstId = Long.parseLong(processInstanceId);
		ExecutionEntity entity = (ExecutionEntity) getRuntimeService().getProcessInstance(procInstId);

		// Shown only for a running, active instance. The history checks below can still turn it
		// off.
		if ((null != entity)
				&& ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(entity.getSuspensionState())) {
			result = true;
		}
		HistoricProcessInstanceEntity hisProInst = (HistoricProcessInstanceEntity) getRepositoryService()
				.findEntityById(procInstId, "wf_hiprocinst");
		// 自动化测试、已结束或业务流的流程不显示该按钮
		if (isAutoTest(hisProInst) || isTerminate(hisProInst)
				|| ProcessType.BizFlow.name().equals(getWorkFlowType(hisProInst))) {
			result = false;
		}
		return result;
	}

	/**
	 * 该流程是否属于自动化测试的流程
	 *
	 * @param procInstEntity
	 * @return
	 */
	private boolean isAutoTest(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return false;
		}
		return WfUtils.isNotEmpty(procInstEntity.getTestingPlanId());
	}

	/**
	 * 该流程是否已经结束
	 *
	 * @param procInstEntity
	 * @return
	 */
	private boolean isTerminate(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return false;
		}
		return procInstEntity.getEndTime() != null;
	}

	/**
	 * 流程类型
	 *
	 * @param procInstEntity
	 * @return
	 */
	private String getWorkFlowType(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return null;
		}
		return procInstEntity.getProcessType();
	}

	/**
	 * 发送URL通知
	 */
	public void releaseURLCommand() {
		// With a null task, url and desc stay empty and title falls back to the default.
		sendURLCommand(null);
	}

	/**
	 * 发送URL通知
	 * 
	 * @param taskInfo
	 */
	protected void sendURLCommand(TaskInfo taskInfo) {
		
		boolean wxqyh = isExpectValueFromParams("apptype", "wxqyh");
		// 移动端企业微信
		if ("handled".equals(this.getPageCache().get("tasktype")) && wxqyh) {
			StringBuilder urlSb = new StringBuilder();
			String url = "";
			String title = "";
			String desc = "";
			
			if(null!=taskInfo) {
				url = this.getTaskService().getUrlByType(taskInfo.getId(), null, "circulate");	 
				logger.info("ApprovalPluginNew.sendURLCommand url:" + url);
				Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
				urlSb.append(url).append("&apptype=").append(parameter.get("apptype")).append("&corpid=").append(parameter.get("corpid")).append("&agentid=").append(parameter.get("agentid"));
				logger.info("ApprovalPluginNew.sendURLCommand urlSb:" + urlSb);
				// If generateUrl throws, url keeps the plain value from getUrlByType, without the
				// apptype, corpid and agentid parameters appended below.
				try {
					url = ThirdLightAppUtils.generateUrl(urlSb.toString());
				} catch (UnsupportedEncodingException e) {
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
				logger.info("ApprovalPluginNew.sendURLCommand url format:" + url);
				
				// 流程标题
				ILocaleString titleLocal = WfMultiLangUtils.getMultiLangValueCaption(taskInfo.getStartName(), taskInfo.getEntityName());
				title = WfUtils.isEmpty(titleLocal) ? "" : titleLocal.getLocaleValue();
				
				// 主题描述
				ILocaleString subject = taskInfo.getSubject();
				desc = WfUtils.isEmpty(subject) ? "" : subject.getLocaleValue();
			}
			if(WfUtils.isEmpty(title)) {
				title = ResManager.loadKDString("已办任务", "ApprovalPluginNew_34", "bos-wf-formplugin",
						new Object[0]);
			}
			HashMap<String, Object> map = new HashMap<String, Object>(2);
			map.put("method", "onMenuShareAppMessage");
			HashMap<String, Object> args = new HashMap<String, Object>(1); 	 
			// 流程标题
			args.put("title", title);
			// 主题描述
			args.put("desc", desc);
			// 跳转链接
			args.put("link", url);
			// 图标地址
			args.put("imgUrl", "");
			map.put("args", args);
			logger.info("ApprovalPluginNew.sendURLCommand url executeClientCommand:" + map);
			// Sends the share payload to the mobile client as a callAPPApi command with an
			// onMenuShareAppMessage method.
			this.getView().executeClientCommand("callAPPApi", new Object[] { map });
		}
	}


	protected boolean showAllApprovalRecord() {
		// The answer is memoised in the page cache as "true" or "false", so the runtime query runs
		// at most once per page.
		String showAllApprovalRecord = getPageCache().get("showAllApprovalRecord");
		if (StringUtils.isNotBlank(showAllApprovalRecord)) {
			return Boolean.parseBoolean(showAllApprovalRecord);
		}
		
		String businesskey = getPageCache().get("businesskey");
		if (StringUtils.isBlank(businesskey)) {
			getPageCache().put("showAllApprovalRecord", "false");
			return false;
		}
		Long times = getRuntimeService().findBillEnterProcessTimes(businesskey);
		// A null count counts as 0. For example, a bill that entered the process twice gives 2 >
		// 1, so the button is shown.
		times = Optional.ofNullable(times).orElseGet(() -> 0L);
		boolean show = times > 1;
		getPageCache().put("showAllApprovalRecord", show + "");
		return show;
	}

	protected MobileApprovalRecordParam buildAllApprovalRecord(Boolean hideChat, Boolean isNew) {
		// 当前任务不存在时返回空参数
		boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
		if (!isTaskExist) {
			return new MobileApprovalRecordParam();
		}
		Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
		String businesskey = super.getPageCache().get("businesskey");
		String entityNumber = super.getPageCache().get("entitynumber");
		return new MobileApprovalRecordParam()
				.setApprovalRecordParam(new ApprovalRecordParam().setHideMoreChat(true).setHideChat(hideChat)
						.setIsPC(ApprovalPageMobilePluginNew.ISPCSHOWVALUE).setApprovalIsNew(isNew)
						.setPageId(getPageCache().get("billPageId")).setIsDDOrQYWX(isNotFromYZJ())
						.setProcInstId(processInstanceId)).setYzjParam(
								new YzjParam().setBillId(businesskey).setFeatureCode(processInstanceId + "").setScene("wf_taskCenter"))
				.setBusinessKey(businesskey).setEntityNumber(entityNumber);
	}

	protected void showAllApprovalRecordPage(MobileApprovalRecordParam param) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setFormId("wf_mobilapprovalrecord");
		// The parameter travels as a JSON string under the custom key "param".
		parameter.setCustomParam("param", SerializationUtils.toJsonString(param));
		getView().showForm(parameter);
	}

	protected MBarItemAp setMBarItem(String title, String key, String backColor, String foreColor) {
		MBarItemAp itemAp = new MBarItemAp();
		itemAp.setName(new LocaleString(title));
		// Id and key are both set to key.
		itemAp.setId(key);
		itemAp.setKey(key);
		itemAp.setHeight(new LocaleString("100%"));
		itemAp.setButtonStyle(1);
		itemAp.setRadius("0");
		itemAp.setBackColor(backColor);
		itemAp.setForeColor(foreColor);
		return itemAp;
	}

	/**
	 * 流程未结束且处理人ID有效时才能显示撤回按钮
	 */
	protected boolean isShowWithdraw(String processInstanceId, String assigneeId) {
		// 判断流程是否结束
		if (WfUtils.isNotEmpty(processInstanceId)) {
			HistoricProcessInstanceEntity entity = (HistoricProcessInstanceEntity) getHistoryService()
					.getHistoricProcessInstance(Long.valueOf(processInstanceId));
			// An ended process hides the button regardless of assignee. A non-numeric
			// processInstanceId throws.
			if ((null != entity) && (null != entity.getEndTime())) {
				return false;
			}
		}
		// 处理人ID大于0则可以显示撤回按钮
		return WfUtils.isNotEmpty(assigneeId) ? Long.parseLong(assigneeId) > 0 : false;
	}

	/**
	 * 触发终止操作的前提交自定义事件
	 *
	 * @param terminateMsg
	 *            终止原因
	 */
	protected void trigTerminalBeforeSubmitCustomEventOrClose(String terminateMsg) {
		String auditNumber = (String) getView().getFormShowParameter().getCustomParam("auditNumber");
		DecisionOption decisionOption = getClickDecisionOption(auditNumber);
		// When no decision option matches auditNumber, the method returns without firing the event
		// and without closing the view.
		if (WfUtils.isNullObject(decisionOption)) {
			return;
		}

		// 发起前提交事件
		BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(Maps.newHashMap(), decisionOption, null);
		boolean isCancel = extraVariablesResult.isCancel();

		// 如果isCancel为真，表示不满足发起条件，给出错误提示
		String verifyInformation = extraVariablesResult.getVerifyInformation();
		// A cancel is honoured only when it carries a message. A cancel with an empty message
		// still falls through, returns the data to the parent and closes the view.
		if (isCancel && WfUtils.isNotEmpty(verifyInformation)) {
			this.getView().showErrorNotification(verifyInformation);
			return;
		}
		// 返回值
		Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(2);
		returnData.put("terminatemsg", terminateMsg);
		returnData.put("terminalVariables", extraVariablesResult.getVariables());
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	/**
	 * 根据配置的判断条件和下一节点过滤结果的数量，修正是否打开后续参与人的判断
	 *
	 * @param nextUserTaskNodeFilter
	 *            下一节点过滤后的内容
	 * @param isOpenAfterParticipantList
	 *            配置的判断条件
	 * @param isOpenAfterParticipant
	 *            初始的判断条件
	 * @return
	 */
	private Boolean getIsOpenAfterParticipant(Set<Map<String, Object>> nextUserTaskNodeFilter,
			List<Boolean> isOpenAfterParticipantList, Boolean isOpenAfterParticipant) {
		// Any false entry with exactly one next node forces false. Any false entry with more than
		// one next node, and more nodes than entries, forces true. For example, [true, false] with
		// three nodes gives true, and with two nodes keeps the input. A null list returns the
		// input unchanged, and nextUserTaskNodeFilter must be non-null whenever the list is not.
		if (isOpenAfterParticipantList != null) {
			if (isOpenAfterParticipantList.contains(false) && nextUserTaskNodeFilter.size() == 1) {
				isOpenAfterParticipant = false;
			} else if (isOpenAfterParticipantList.contains(false) && nextUserTaskNodeFilter.size() > 1
					&& nextUserTaskNodeFilter.size() > isOpenAfterParticipantList.size()) {
				isOpenAfterParticipant = true;
			}
			return isOpenAfterParticipant;
		}
		return isOpenAfterParticipant;
	}
}
