package kd.bos.workflow.taskcenter.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;

/**
 * 新审批插件
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter{
 
	protected void showBillPageForSummary(String formkey, String businesskey, TaskInfo task, TaskHandleContext context,
			Boolean isPCShow, String targetKey) {
		UserTask flowElement = context.getFlowElement();
		String type = context.getType();
		// Derives the summary number by dropping the last character of formkey, e.g. "abc_x1"
		// gives "abc_x". formkey must be non-empty.
		String billSummaryNumber = formkey.substring(0, formkey.length() - 1);
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(billSummaryNumber);
		showParameter.setCustomParam("billid", businesskey);

		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject dynamicObject = null;
		try {
			dynamicObject = BusinessDataServiceHelper.loadSingle(
					"wf_mbillsummary_cfg",
					"defaultrows,defaultdatarows,billtype,entryentity.fieldid,"
							+ "entryentity.fieldkey,entryentity.fieldname,entryentity.fieldtype,entryentity.isheadfield,"
							+ "entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,"
							+ "entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,"
							+ "entryentity.fontcolor,entryentity.fontsize",
					new QFilter[] { qfilter });
		} catch (Exception e) {
			logger.info(String.format("billsummery %s is not exist", billSummaryNumber));
		}
		if (dynamicObject == null) {
			getView().showErrorNotification(
					String.format(
							ResManager.loadKDString("单据摘要“%s”不存在，请联系管理员。",
									"ApprovalPluginNew_158", "bos-wf-formplugin",
									new Object[0]),
							billSummaryNumber));
			return;
		}
		// The summary's bill type is the form number used to load the bill and to resolve the app
		// id.
		String formNumber = dynamicObject.getString("billtype_id");
		DynamicObject billInfo = null;
		try {
			billInfo = BusinessDataServiceHelper.loadSingle(businesskey, formNumber);
		} catch (Exception e) {
			logger.info(String.format("bill %s is not exist", businesskey));
		}
		if (billInfo == null) {
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("单据“%s”不存在，请联系管理员。",
							"ApprovalPluginNew_159", "bos-wf-formplugin",
							new Object[0]),
					businesskey));
			return;
		}
		showParameter.setCustomParam("dynamicObjectInfo",
				DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
		showParameter.setCustomParam("billtype", formNumber);
		showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
		showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
		showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
		showParameter.setCustomParam("applier", task.getStarterId());
		showParameter.setCustomParam("billsummaryid", dynamicObject.get("id"));
		showParameter.setCustomParam("billsummarynumber", billSummaryNumber);
		showParameter.setCustomParam("disvisblenumber", this.getDisVisbleNumbersForBill(flowElement, isPCShow));
		showParameter.setCustomParam("appliername", task.getStartName().getLocaleValue());
		showParameter.setCustomParam("type", type);
		showParameter.setCustomParam("SOURCE", "WF");
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setAppId(BizAppServiceHelp.getAppIdByFormNum(formNumber));
		// The card is editable only for a task still to be handled whose summary allows edits. A
		// coordination task stays read-only unless its auto-coordinate model allows field changes.
		if ("toHandle".equals(type) && WFBillSummaryUtil.editable(dynamicObject)) {
			showParameter.setStatus(OperationStatus.EDIT);
			// 自协调任务只能查看
			if (context.getTaskCoordinate() && (flowElement.getAutoCoordinateModel() == null || !flowElement.getAutoCoordinateModel().isAutoCoordianteFieldModify())) {
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setCustomParam("type", "handled");
			}
		} else {
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("type", "handled");
		}
		// 任务挂起，卡片只能查看
		if (!ManagementConstants.ACTIVE.getStateCode().equals(getPageCache().get("SUSPENSIONSTATE"))) {
			showParameter.setCustomParam("type", "handled");
			showParameter.setStatus(OperationStatus.VIEW);
		}
		// A fresh page id is kept in the page cache so later calls can reach the card just shown.
		String pageId = UUID.randomUUID().toString();
		getPageCache().put("pageid", pageId);
		showParameter.setPageId(pageId);
		showForm(showParameter);
	}
	
	/**
	 * A null element leaves the map untouched, and bizIdentifyKey is only written when non-empty.
	 */
	private void setPageCacheInfoFlowElement(final UserTask element,final Map<String,String> cacheMap) {
		if(null == element) {
			return;
		}
		final String bizIdentifyKey=element.getBizIdentifyKey();
		if(WfUtils.isNotEmpty(bizIdentifyKey)) {
			cacheMap.put("bizIdentifyKey",bizIdentifyKey);
		}
		//高级模板
		if(element instanceof AuditTask) {
			final AuditTask task=(AuditTask) element;
			setPageCacheForAdvAppScheme(task,cacheMap);
		}
	}
	
   
	protected void showAddSignPageMobile() {
		// The flag is set before the suspension check, so it stays set even when adding a signer
		// is refused.
		getPageCache().put("auditCacheUnUsable", "true");
		String taskId = getPageCache().get("taskid");
		// 挂起任务不能加签
		if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
			getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。", "ApprovalPluginNew_63", "bos-wf-formplugin", new Object[] {}));
			return;
		}
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCaption(WFMultiLangConstants.getTitleAddSign());
		parameter.setFormId("wf_addsignmobile");
		parameter.setCustomParam("device", "mobile");
		parameter.setCustomParam("taskid", taskId);
		parameter.setCustomParam("processInstanceId", getPageCache().get("processInstanceId"));
		parameter.setCloseCallBack(new CloseCallBack(this,"showAddSignPageCallBack"));
		showForm(parameter);
	}
	
	protected void showReviewDiscussFunc() {
		List openIds = null;
		// Only a non-empty result is cached, so an empty list is fetched again on every click.
		final String pagecache = getPageCache().get("approvalRecordOpenIdsForReview");
		if (WfUtils.isNotEmpty(pagecache)) {
			openIds = SerializationUtils.fromJsonString(pagecache, List.class);
		} else {
			final Long parenttaskid = WfUtils.normalizeId(getPageCache().get("parenttaskid"));
			openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecordReview(super.getTaskService(), parenttaskid);
			if (WfUtils.isNotEmptyForCollection(openIds)) {
				getPageCache().put("approvalRecordOpenIdsForReview", SerializationUtils.toJsonString(openIds));
			}
		}
		getPageCache().put("clickScene", "yzj");
		showDiscussFunc(openIds, ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-formplugin", new Object[] {}), "approvalrecordap");
	}

	protected void showGroupDiscussFunc() {
		List openIds = null;
		// Same caching rule as the review discussion: empty results are not stored and are
		// recomputed each time.
		final String pagecache = getPageCache().get("approvalRecordItems");
		if (WfUtils.isNotEmpty(pagecache)) {
			openIds = SerializationUtils.fromJsonString(pagecache, List.class);
		} else {
			final Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
			final String businesskey = super.getPageCache().get("businesskey");
			final String curTaskId = getPageCache().get("taskid");
			openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(super.getTaskService(), processInstanceId, businesskey, curTaskId, Boolean.FALSE);
			if (WfUtils.isNotEmptyForCollection(openIds)) {
				getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
			}
		}
		getPageCache().put("clickScene", "moreChat");
		showDiscussFunc(openIds, "", "approvalrecordap");
	}
	
	protected boolean canDoOperation(String entityName, boolean isShowTips) {
		boolean isParticipant = false;
		final String taskId = getPageCache().get("taskid");
		// An empty taskid is passed as null. The user counts as a participant in either the
		// participant or coordinate role.
		isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId), RequestContext.get().getUserId(),
				new String[] { "participant", "coordinate" }, entityName);
		if (!isParticipant && isShowTips) {
			getView().showTipNotification(WFMultiLangConstants.getIsNotTaskParticipant());
		}
		return isParticipant;
	}
	
	/**
	 * Returns true when either signing control is on, after showing the not-supported tip. The
	 * caller must not go on with the operation then.
	 */
	protected boolean needDoSign() {
		final boolean verifySign = SignServiceUtil.isControlSetting(getView().getPageCache().get("taskcontrol"), "dataSignedVerify");
		final boolean sign = SignServiceUtil.isControlSetting(getView().getPageCache().get("taskcontrol"), "dataSignedAdd");
		if (!verifySign && !sign) {
			return false;
		} else {
			getView().showTipNotification(WFMultiLangConstants.getNotSupportSign());
			return true;
		}
	}
	
	protected boolean showViewAfterDoOperation() {
		final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (WfUtils.isNotEmptyForMap(customParams)) {
			final Object appType = customParams.get("ado");
			// True only when the "ado" param is exactly "view"; a missing param map gives false.
			return WfUtils.isNotEmptyString(appType) && "view".equals(appType);
		} else {
			return false;
		}
	}
	protected boolean isFromWeLink() {
		return isExpectValueFromParams("apptype", "wl");
	}
	
	protected boolean isExpectValueFromParams(final String customParamKey,final String expectValue) {
		return ApprovalPluginUtil.isExpectValueFromParams(getView().getFormShowParameter().getCustomParams(),customParamKey,expectValue);
	  }
	
	protected Boolean isHideDiscuess() {
		// Discussion is hidden by default. With only the eco integration enabled, it is shown just
		// for users whose eid matches the configured main eid.
		boolean hideDiscuss = true;
		if ((WfConfigurationUtil.isEnabled("yunzhijia")) || (WfConfigurationUtil.isEnabled("yunzhijiaup"))) {
			hideDiscuss = false;
		} else if (WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			final String ecoMainEid = WfConfigurationUtil.getEcoMainEid("yunzhijiaeco", "flowassist", null);
			logger.info("isHideDiscuess ecoMainEid:" + ecoMainEid);
			if ((null != ecoMainEid) && WfUtils.isNotEmpty(ecoMainEid)) {
				DynamicObject userDynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getUserId()), "bos_user","id,eid");
				if (null != userDynObj) {
					final Object eidObj = userDynObj.get("eid");
					logger.info("isHideDiscuess eidObj:" + eidObj);
					if ((null != eidObj) && ecoMainEid.equals(eidObj.toString())) {
						hideDiscuss = false;
					}
				}
			}
		}
		logger.info("isHideDiscuess hideDiscuss:" + hideDiscuss);
		return hideDiscuss;
	
	}
	/**
	 * Stores the scheme numbers joined by commas with the trailing comma cut, e.g. "A" and "B"
	 * give "A,B". Nothing is stored when every scheme entry is null.
	 */
	private void setPageCacheForAdvAppScheme(final AuditTask task,final Map<String,String> cacheMap) {
		if(null != task) {
			final AdvAppSchemeModel advAppSchemeModel=task.getAdvAppSchemeModel();
			if(null != advAppSchemeModel && advAppSchemeModel.isAdvAppSchemeWhenMatch()) {
				final List<AdvAppScheme> advAppSchemes=advAppSchemeModel.getAdvAppSchemes();
				if(null != advAppSchemes && !advAppSchemes.isEmpty()) {
					StringBuilder advAppSchemeSb=new StringBuilder();
					for(AdvAppScheme advAppScheme:advAppSchemes) {
						if(null != advAppScheme) {
							advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
						}
					}
					if(null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)) {
						cacheMap.put("schemeNumber",advAppSchemeSb.substring(0,advAppSchemeSb.length()-1));
					}
				}
			}
		}
	}
	
	/**
	 * With the filter option on, keeps only candidate nodes whose nextNodeValue appears among the
	 * historic activities, in the original order. When none match, a single placeholder entry
	 * carries the prompt text. The filtered list is also written to the "rejectNode" param and the
	 * show parameter is re-cached. With the option off, a copy is returned, and a null list gives
	 * an empty list.
	 */
	protected List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId) {
		List<Map<String, Object>> nodeList=new ArrayList<>();
		//开启过滤未流转节点
		if(list!=null && !list.isEmpty() && WfConfigurationUtil.isIgnoreNoThroughNode()){
			// A lone entry without a next node is the end node and is returned as the same list,
			// unfiltered.
			if(list.size() == 1 && list.get(0).get("nextNodeValue") == null){
				//结束节点
				return list;
			}
			Map<String, Object> data = null;
			// The first entry decides which instance's history is read. A reject to the parent
			// process checks the parent's activities.
			String processInstId = getProcessInstanceIdByNextNodeMap(list.get(0), procId);
			if(WfUtils.isNotEmpty(processInstId)) {
				procId = Long.parseLong(processInstId);
			}
			List<HistoricActivityInstanceEntity> entities = getHistoryService().getHistoricActivityByProcessInstanceId(procId);
			int len = list.size();
			int length = 0;
			for(int i = 0; i < len; i++) {
				data = list.get(i);
				// In the filtering branch every entry needs a non-null nextNodeValue.
				String nextNodeId = (String) data.get("nextNodeValue");
				length = entities.size();
				for(int j = 0; j < length; j++) {
					if(nextNodeId.equals(entities.get(j).getActivityId())) {
						nodeList.add(data);
						break;
					}
				}
			}
			if(nodeList.isEmpty()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				map.put("nextNodeValue", null);
				map.put("nextDealPersonValueSb", "");
				map.put("nextNodeType",null);
				map.put("nextDealPersonText", "");
				map.put("isEndEvent", false);
				map.put("nextNodeText", ResManager.loadKDString("请设置“可驳回节点”。","ApprovalPluginNew_50","bos-wf-formplugin", new Object[0]));
				map.put("avatar", "");
				nodeList.add(map);
			}
			getView().getFormShowParameter().getCustomParams().put("rejectNode", nodeList);
			getView().cacheFormShowParameter();
		}else if(list!=null) {
		    nodeList.addAll(list);
		}
		return nodeList;
		
	}
	
	/**
	 * The parent instance id is used only when the flag is Boolean TRUE and the id is present.
	 * Otherwise the given id is used, or the cached one when it is null.
	 */
	protected String getProcessInstanceIdByNextNodeMap(final Map<String, Object> nextNodeRejectMap,final Object processInstanceId) {
		if(null != nextNodeRejectMap) {
			final Object isRejectToParentProcess = nextNodeRejectMap.get("isRejectToParentProcess");
			final Object parentProcessInstanceId = nextNodeRejectMap.get("parentProcessInstanceId");
			if(Boolean.TRUE.equals(isRejectToParentProcess) && null != parentProcessInstanceId) {
				return String.valueOf(parentProcessInstanceId);
			}
		}
		return (null==processInstanceId)?getPageCache().get("processInstanceId"):String.valueOf(processInstanceId);
	}
	/**
	 * 判断指定节点是否允许无参与人
	 * @param taskdefinitionkey
	 * @return
	 */
	private boolean allowNoneParticipant(String taskdefinitionkey){
		Long processDefinitionId=WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId=WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		final UserTask nextUserTaskEle= ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
		if(null != nextUserTaskEle) {
		  final ParticipatantModel participant=nextUserTaskEle.getParticipant();
		  if(null !=participant) {
			 return participant.isAllowNoneParticipant();
		  }
		}
		return false;
	 }
	
	
	
	/**
	 * 根据指定下一节点处理人的方式是否能允许审批
	 * @param allowNextPersonSettingModel
	 * @param isParticipantEmpty
	 * @return
	 */
    protected boolean isAllowNextPerson(final AllowNextPersonSettingModel allowNextPersonSettingModel,final boolean isParticipantEmpty) {
		// The first resolved way is kept in the page cache and takes priority over any model
		// passed later. Way "empty" refuses approval when participants are not empty. With no
		// cached way and no model the answer is false.
		boolean isAllowNextPerson = true;
		String way=getPageCache().get("allowNextPersonWayAssign");
		if(WfUtils.isNotEmpty(way)) {
			if(!isParticipantEmpty && "empty".equals(way)) {
			  isAllowNextPerson=false;
			}
		}else if(null != allowNextPersonSettingModel) {
			AllowNextPersonSetting allowNextPersonSetting=allowNextPersonSettingModel.getAllowNextPersonSetting();
			if(null != allowNextPersonSetting) {
				way=allowNextPersonSetting.getAllowNextPersonWayAssign();
				getPageCache().put("allowNextPersonWayAssign",way);
				if(!isParticipantEmpty && "empty".equals(way)) {
					isAllowNextPerson=false;
			    }	
		    }
		}else {
			isAllowNextPerson = false;
		}
		return isAllowNextPerson;
	}
	
    private Object getAuditNameByNumber(String auditNumber) {
		// Each decision item maps audit numbers to names. The first item holding the number wins,
		// and null means no match or a null number.
		Map<String, Object> decisionsInfoMap=
				(Map) SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"),Map.class);
		List<Map<String,Object>> items=(List)decisionsInfoMap.get("decisionList");
		if(WfUtils.isNotEmptyForCollection(items)) {
			for(Map<String,Object> map : items) {
				if(null != map) {
					Set<Map.Entry<String, Object>> entrySet=map.entrySet();
					if(null != entrySet) {
						Iterator<Map.Entry<String, Object>> ite=entrySet.iterator();
						if(null != ite) {
							while(ite.hasNext()) {
								Map.Entry<String, Object> entry=ite.next();
								if(null != entry && null != auditNumber && auditNumber.equals(entry.getKey())) {
									return entry.getValue();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
    
    
    protected void getCacheMapForColor(final String colorKey,final String defaultColor,final Map<String,String> cacheMap) {
    	// Only fills the default when the page cache has no value, so a color set earlier is not
    	// overwritten.
    	if(WfUtils.isEmpty(getPageCache().get(colorKey))){
    		cacheMap.put(colorKey,defaultColor);
    	}
    }
    
    
    
    
	protected void setPageCacheForPersonRange(String taskdefinitionkey) {
		// 指定下一节点处理人时获取下一任务处理人
		if(null !=taskdefinitionkey) {
			Map<String,String> cacheMap=new HashMap<String,String>();
			// Participant range data is loaded once per node key and guarded by a per-key flag.
			// currenttaskdefinitionkey is still refreshed on every call.
			String loadPageCacheForPersonRange=getPageCache().get("loadPageCacheForPersonRange"+taskdefinitionkey);
			cacheMap.put("currenttaskdefinitionkey", taskdefinitionkey);
		    if(WfUtils.isEmpty(loadPageCacheForPersonRange) || !Boolean.parseBoolean(loadPageCacheForPersonRange)) {
				Long processDefinitionId=Long.parseLong(getPageCache().get("processDefinitionId"));
				Long processInstanceId=Long.parseLong(getPageCache().get("processInstanceId"));
				UserTask element = ParticipantRangeUtil.
						getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
				VariableScope taskExecution=getTaskService().getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
				if(null != taskExecution) {
					cacheMap.putAll(ParticipantRangeUtil.setPageCacheForAllowNextPerson(element,taskExecution,taskdefinitionkey,getPageCache().get("businesskey")));
				}
				// The flag is set even when no task execution was found, so that case is not
				// retried.
				cacheMap.put("loadPageCacheForPersonRange"+taskdefinitionkey, "true");
		    }
		    getPageCache().put(cacheMap);
		}
	}

}
