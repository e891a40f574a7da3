package kd.bos.workflow.taskcenter.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

/**
 * Approval page plugin that works out the next nodes and participants and caches them in the page
 * cache for the form.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {
	
	/**
	 * Filled during getNextUserTaskNode; only call-activity next nodes add an entry, always false.
	 */
	protected List<Boolean> isOpenAfterParticipantList = null;// 各下一节点是否允许指派参与人
	
	/**
	 * 获取下一处理节点
	 * */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getNextUserTaskNode(String auditType, String auditNumber, AuditTask elements,
			String businesskey, Long taskid,TaskInfo taskInfo) {

		// Page-cache writes are gathered here and stored in one batch at the end, so nothing in
		// this map is visible in the cache before the method returns.
		Map<String, String> cacheMap = new HashMap<String, String>();
		Map<String, Object> mapParam = new HashMap<String, Object>();
		boolean isYunzhijiaTask = false;
		boolean isOpenAfterParticipant = false;
		String personScene = "";
		String presonWay = "";
		if( null != elements )
		{
			AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
			if( null != allowNextPersonSettingModel )
			{
				isOpenAfterParticipant = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
				if( isOpenAfterParticipant )
				{
					AllowNextPersonSetting allownextpersonsetting =  allowNextPersonSettingModel.getAllowNextPersonSetting();
					presonWay = allownextpersonsetting.getAllowNextPersonWayAssign();
					personScene = allownextpersonsetting.getAllowNextPersonScene();
					getPageCache().put("allowNextPersonWayAssign", presonWay);
					getPageCache().put("allowNextPersonScene", personScene );
					getPageCache().put("sceneNextNodeAssignValue", allownextpersonsetting.getSceneNextNodeAssignValue());
				}	
			}
		}
		List<Map<String, Object>> dataItems = new ArrayList<Map<String, Object>>();
		String nextNodeValue = null;
		String nextNodeText = null;
		String nextNodeType = null;
		String nextDealPersonValue = null;
		String nextDealPersonText = null;
		StringBuilder nextDealPersonValueSb = null;
		StringBuilder nextDealPersonValueMsg = null;
		StringBuilder nextDealPersonTextMsg = null;
		String avatar = null;
		Map<String, Object> nextUserTaskNode = null;
		List currentNodeForNextDealPersonItems = null; 
		// 各下一节点的处理人变更标记key
		List isChangePersonByNodeList = new ArrayList<String>();
		// The list is read back from the cache and appended to, so keys from earlier calls are
		// kept and the same key can appear more than once.
		if (null == (String) getPageCache().get("currentNodeForNextDealPersonItems")) {
			currentNodeForNextDealPersonItems = new ArrayList<>();
		} else {
			currentNodeForNextDealPersonItems = (List) SerializationUtils.fromJsonString(
					(String) getPageCache().get("currentNodeForNextDealPersonItems"), List.class);
		}

		mapParam = new HashMap<String, Object>();
		mapParam.put("auditType", auditType);
		mapParam.put("auditNumber", auditNumber);
		// 是否预指派
		mapParam.put("isPreAssign", Boolean.TRUE);
		logger.info("ApprovalPluginNew getNextUserTaskNode businesskey:" + businesskey +"；taskid:"+taskid + "；mapParam:" + mapParam);
		TaskService taskService =super.getTaskService();
		List<Map<String, Object>> nextUserTaskNodeList = new ArrayList<>();
		Set<Map<String, Object>> nextUserTaskNodeFilter = new HashSet<>();
		try {
			// 通过待办查询下一节点信息
			if (taskInfo != null) {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, taskInfo, mapParam);
			} else {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, businesskey, taskid, mapParam);
			}
			// 过滤重复的 nextUserTaskNodeFilter
			if (null != nextUserTaskNodeList && nextUserTaskNodeList.size() > 0) {
				for (Map<String, Object> nextUserTask : nextUserTaskNodeList) {
					nextUserTaskNodeFilter.add(nextUserTask);
				}
			}
		} catch (Exception e) {
			logger.info("ApprovalPluginNew getNextUserTaskNode Exception:" + e.getMessage());
			// 现有的候选路线中找不到下一个相应的节点，这属于流程设计器的设计问题
			if (e instanceof KDException
					&& WFErrorCode.getNextNodeErrorProcessDesigenEr().equals(((KDException) e).getErrorCode())) {
				getView().showErrorNotification(((KDException) e).getMessage());
			}
		}
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeFilter:" + nextUserTaskNodeFilter);
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeList:" + nextUserTaskNodeList);
		boolean matchNextParticipantWay = false;
		boolean editParticipant = false;
		// A first entry of type "notFindNode" means no next node was found, and then the whole
		// list is skipped, not just that entry.
		if (nextUserTaskNodeList != null && !nextUserTaskNodeList.isEmpty()
				&& (nextUserTaskNodeList.get(0).get("type") == null || !"notFindNode".equals(nextUserTaskNodeList.get(0).get("type")))) {
			// 根据设计器配置，驳回时，“允许指派参与人”无效
			if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
				isOpenAfterParticipant = false;
			}
			List<Map<String, Object>> nextNodeParticipantInfo = new ArrayList(nextUserTaskNodeFilter.size());
			FlowNode node = null;
			isOpenAfterParticipantList = new ArrayList(nextUserTaskNodeFilter.size());
			// The loop runs once per distinct map in nextUserTaskNodeFilter but reads
			// nextUserTaskNodeList by position, so when the list holds equal maps only its first N
			// entries are visited, N being the distinct count.
			for (int i = 0; i < nextUserTaskNodeFilter.size(); i++) {
				Boolean isEndEvent = Boolean.FALSE;
				Map<String, Object> nextNodeInfo = new LinkedHashMap<String, Object>();
				// 下一节点id
				nextNodeValue = null;
				// 下一节点名称
				nextNodeText = null;
				// 下一节点类型
				nextNodeType = null;
				// 下一处理人id
				nextDealPersonValue = null;
				// 下一处理名称
				nextDealPersonText = null;
				// 头像
				avatar = null;
				// 是否按比例表决的云之家节点
				isYunzhijiaTask = false;
				// 多个下一处理人id
				nextDealPersonValueSb = new StringBuilder();
				// 多个下一处理人“id、”
				nextDealPersonValueMsg = new StringBuilder();
				// 多个下一处理人“name、”
				nextDealPersonTextMsg = new StringBuilder();
				// 下一节点处理信息
				nextUserTaskNode = nextUserTaskNodeList.get(i);
				// 下一表单节点信息
				Object nextNode = nextUserTaskNode.get("nextNode");
				Boolean isSinglePersonAssign = Boolean.FALSE;
				Boolean isEmptyparticipant = Boolean.FALSE;  // 是否允许空参与人
				if (null != nextNode) {
					if (UserTask.class.isAssignableFrom(nextNode.getClass())) {
						UserTask userTask = (UserTask) nextNode;
						nextNodeValue = userTask.getId();
						nextNodeText = userTask.getName();
						nextNodeType = userTask.getType();
					}
					// 根据设计器配置，是否为审批类节点。
					if( WfUtils.isAuditTypeNode( nextNodeType ) || "assign".equals( personScene ) )
					{
						editParticipant = true;
					}
					if (AuditTask.class.isAssignableFrom(nextNode.getClass()) && isOpenAfterParticipant) {
						AuditTask auditTask = (AuditTask) nextNode;
						ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
						if (participantStrategy != null) {
							isSinglePersonAssign = participantStrategy.isSingleParticipant();
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					if (YunzhijiaTask.class.isAssignableFrom(nextNode.getClass())) {
						YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) nextNode;
						if ("voteOnProportion".equals(yunzhijiaTask.getBusinessModel())) {
							isYunzhijiaTask = true;
						}
						ParticipantStrategy participantStrategy = yunzhijiaTask.getParticipantStrategy();
						if (participantStrategy != null && isOpenAfterParticipant) {
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					if (CallActivity.class.isAssignableFrom(nextNode.getClass())) {
						CallActivity callActivity = (CallActivity) nextNode;
						nextNodeValue = callActivity.getId();
						nextNodeText = callActivity.getName();
						nextNodeType = callActivity.getType();
						isOpenAfterParticipantList.add(false); // 业务代码跳转至这里，必不为空
						isEndEvent =Boolean.TRUE;
					}
					if (EndEvent.class.isAssignableFrom(nextNode.getClass())) {
						EndEvent event = (EndEvent) nextNode;
						nextNodeValue = event.getId();
						nextNodeText = event.getName();
						nextNodeType = event.getType();
						isEndEvent = Boolean.TRUE;

						// At an end event, editing is allowed only in the "assign" scene with a
						// preset next-node value.
						AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
						if( allowNextPersonSettingModel != null 
								&& allowNextPersonSettingModel.isAllowNextPersonWhenMatch()
								&& allowNextPersonSettingModel.getAllowNextPersonSetting() != null
								&& "assign".equals( allowNextPersonSettingModel.getAllowNextPersonSetting().getAllowNextPersonScene())
								&& WfUtils.isNotEmpty( allowNextPersonSettingModel.getAllowNextPersonSetting().getSceneNextNodeAssignValue() )
								)
						{
							editParticipant = true;
						}
						else
						{
							editParticipant = false;
						}
					}
					else if( AutoTask.class.isAssignableFrom(nextNode.getClass())
							|| NotifyTask.class.isAssignableFrom(nextNode.getClass()) )
					{
						nextNodeText = ((FlowNode)nextNode).getName();
						nextNodeType = ((FlowNode)nextNode).getType();
						nextNodeValue = ((FlowNode)nextNode).getId();
					}
					// 如果流程出现汇聚网关
					node = (FlowNode) nextNode;
					// A join that waits for all branches takes its name and type from the node,
					// while the id set earlier is kept.
					if (node.getJoin()!=null&&node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
						nextNodeText = node.getName();
						nextNodeType = node.getType();
					}
				} else {
					nextNodeText = (String) nextUserTaskNode.get("reason");
					nextNodeValue = (String) nextUserTaskNode.get("nextNodeId");
				}

				// Flag key format: node "n1" that is not a proportional-vote Yunzhijia node gives
				// "_and_n1_and_false"; each flag starts as "false".
				cacheMap.put("_and_" + nextNodeValue + "_and_" + isYunzhijiaTask, "false");
				isChangePersonByNodeList.add("_and_" + nextNodeValue + "_and_" + isYunzhijiaTask);

				// 下一节点参与人
				DynamicObjectCollection collection = (DynamicObjectCollection) nextUserTaskNode.get("users");
				if( collection != null )
				{
					if( isOpenAfterParticipant && "only".equals( personScene ) )
					{
						// matchNextParticipantWay is shared by all next nodes and only ever set to
						// true; for example, "mul" with two users on any one node makes it true
						// for the whole call.
						if( "empty".equals(presonWay) && collection.size() == 0 )
							matchNextParticipantWay = true;
						else if( "mul".equals( presonWay ) && collection.size() > 1 )
							matchNextParticipantWay = true;
						else if( "multiorempty".equals( presonWay ) && ( collection.size() == 0 || collection.size() > 1 ) )
							matchNextParticipantWay = true;
						else if( "allow".equals( presonWay ) )
							matchNextParticipantWay = true;
					}
				}

				logger.info("得到下一步处理人"+collection);
				StringBuilder nextDealPersonTextBySetting=new StringBuilder();
				// 下一处理人id
				List<Long> participantInfo =new ArrayList<Long>();
				if (null != collection && !collection.isEmpty()) {
					for (DynamicObject obj : collection) {
						// 下一处理人id
						nextDealPersonValue = obj.getString("id");
						participantInfo.add(Long.valueOf(nextDealPersonValue));
						// 名称
						nextDealPersonText = obj.getString("name");
						// The avatar is the first non-empty picturefield, then the user-info
						// avatar, then the NOBODY default; with no users it stays null.
						if (WfUtils.isEmpty(avatar)) {
							avatar = obj.getString("picturefield"); // 头像
						}
						// Every id and name is followed by '、', so the joined strings always end
						// with a separator, e.g. "1、2、".
						nextDealPersonValueSb.append(nextDealPersonValue).append('、');
						nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
						nextDealPersonTextMsg.append(nextDealPersonText).append('、');
						// 设计器获取参与人名称
						if(WfUtils.isNotEmpty(((ILocaleString)nextUserTaskNode.get(nextDealPersonValue)))){
							nextDealPersonTextBySetting.append(((ILocaleString)nextUserTaskNode.get(nextDealPersonValue)).getLocaleValue()).append('、');
						}
						// 从用户信息获取头像
						if( WfUtils.isEmpty( avatar ) )
						{
							Map<String, Object> userInfo = taskService.getUserInfosByUserId(Long.valueOf(nextDealPersonValue));
							if(WfUtils.isNotEmptyForMap(userInfo))
							{
								Object avatarObj = userInfo.get("avatar");
								if(WfUtils.isNotEmptyString(avatarObj)){
									avatar = avatarObj.toString();
								}
							}
						}
					}
					// 如果avatar为空，则用用默认的负责人头像
					if( WfUtils.isEmpty( avatar ) )
					{
						avatar = PictureResourceEnum.NOBODY.getValue();
					}
				}
				Object isRejectToParentProcess = nextUserTaskNode.get("isRejectToParentProcess");
				Object parentProcessInstanceId = nextUserTaskNode.get("parentProcessInstanceId");

				// Only approval caches participant info; the key is rewritten each pass with the
				// growing list, so it ends up holding all nodes.
				if("approve".equals(auditType)) {
					nextNodeInfo.put("nextnodeid", nextNodeValue);
					nextNodeInfo.put("nextnodetext", nextNodeText);
					nextNodeInfo.put("nextnodetype", nextNodeType);
					nextNodeInfo.put("nextparticipant",participantInfo);
					nextNodeParticipantInfo.add(nextNodeInfo);
					getPageCache().put("nextparticipantinfo" + auditNumber,
							SerializationUtils.toJsonString(nextNodeParticipantInfo));
				}
				// The person ids get the node key appended, e.g. ids 1 and 2 on node "n1" give
				// "1、2、_and_n1_and_false".
				nextDealPersonValueMsg.append("_and_").append(nextNodeValue).append("_and_")
						.append(isYunzhijiaTask);
				mapParam = new HashMap<String, Object>();
				mapParam.put("nextNodeValue", nextNodeValue);
				mapParam.put("nextNodeText", nextNodeText);
				mapParam.put("nextNodeType", nextNodeType);
				mapParam.put("nextDealPersonValueSb", nextDealPersonValueSb.toString());
				mapParam.put("nextDealPersonValue", nextDealPersonValueMsg.toString());
				mapParam.put("nextDealPersonText", nextDealPersonTextMsg.toString());
				// 若流程设计器配置了参与人获取名称 则优先使用设计器名称
				if(WfUtils.isNotEmpty(nextDealPersonTextBySetting.toString())){
					mapParam.put("nextDealPersonText", nextDealPersonTextBySetting.toString());
				}
				if (isRejectToParentProcess != null) {
					mapParam.put("isRejectToParentProcess", isRejectToParentProcess);
				}
				if (parentProcessInstanceId != null) {
					mapParam.put("parentProcessInstanceId", parentProcessInstanceId);
				}
				mapParam.put("avatar", avatar);
				mapParam.put("isEndEvent", isEndEvent);
				// ****** preAssign 分割线 ******//
				// 单人指派
				mapParam.put("issinglepersonassign", isSinglePersonAssign);
				// 是否允许提交时，没有参与人。
				mapParam.put("isemptyparticipant", isEmptyparticipant);
				// Both keys hold the same JSON, keyed by audit number plus node id, the second
				// with a "recall" suffix.
				cacheMap.put(auditNumber + nextNodeValue, SerializationUtils.toJsonString(mapParam));
				cacheMap.put(auditNumber + nextNodeValue + "recall", SerializationUtils.toJsonString(mapParam));
				// ****** preAssign 分割线 ******//
				// 当前节点下的所有下节点
				currentNodeForNextDealPersonItems.add(auditNumber + nextNodeValue);
				dataItems.add(mapParam);
			}
		}else{
			isOpenAfterParticipant = false;
		}
		// 当前节点下的所有下节点
		cacheMap.put("currentNodeForNextDealPersonItems", SerializationUtils.toJsonString(currentNodeForNextDealPersonItems));
		// 各下一节点的处理人变更标记key
		cacheMap.put("isChangePersonByNodeList", SerializationUtils.toJsonString(isChangePersonByNodeList));
		mapParam = new HashMap<String, Object>();
		mapParam.put("dataItems", dataItems);
		// 判断是否将获取下一个处理人、下一个节点改为可编辑状态
		isOpenAfterParticipant = getIsOpenAfterParticipant( nextUserTaskNodeFilter , isOpenAfterParticipantList , isOpenAfterParticipant );
		Boolean isShowOrHidePariticipant = calcShowOrHideParticipant( elements, taskInfo, isOpenAfterParticipant , editParticipant, personScene, matchNextParticipantWay );
		getView().setVisible( isShowOrHidePariticipant , new String[] { "imageap_showchoosepage" });
		if( "approve".equals( auditType ) )
		{
			getPageCache().put("isshoworhidepariticipant", String.valueOf(isShowOrHidePariticipant));
			// This method always returns a non-null value, so the null check only guards the
			// conversion.
			cacheMap.put("cardEntryClick", null == isShowOrHidePariticipant ? "false" : isShowOrHidePariticipant.toString() );
		}
		// 是否显示指派链接
		mapParam.put("isShowHref", isShowOrHidePariticipant);
		// 缓存PC端下一节点数据
		cacheMap.put(auditNumber + "pcMode", SerializationUtils.toJsonString(mapParam));
		// 批量写入缓存
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
		return mapParam;
	}

	//组合获取同意那个节点时，下一个参与人编辑规则
	private Boolean calcShowOrHideParticipant( AuditTask elements, TaskInfo taskInfo, boolean isOpenAfterParticipant, boolean editParticipant,  String personScene, boolean matchNextParticipantWay) {
		Boolean isShowOrHidePariticipant = Boolean.FALSE;
		if(taskInfo==null){
			String taskId = (String) getPageCache().get( "taskid");
			if(WfUtils.isNotEmpty(taskId)){
				TaskService taskService =((WorkflowService)ServiceFactory.getService(WorkflowService.class)).getTaskService();
				taskInfo = taskService.findTaskByIdAndType( Long.valueOf(taskId), "toHandle" );
			}
		}
		// The link shows only when both flags hold: the "only" scene also needs a match, and the
		// "assign" scene follows the cached "isPCShow" value.
		if( isOpenAfterParticipant && editParticipant )
		{
			if( "only".equals( personScene ) && matchNextParticipantWay )  // 指定参与人的情况
			{
				isShowOrHidePariticipant = Boolean.TRUE;
			} 
			else if( "assign".equals( personScene ) )  // 手工指定节点及参与人
			{
				// 给PC使用，记录PC端是否显示
				String isPCShow = (String) getPageCache().get("isPCShow");
				if( isPCShow != null && Boolean.parseBoolean(isPCShow) )
				{
					isShowOrHidePariticipant = Boolean.TRUE;
				}
				else
				{
					isShowOrHidePariticipant = Boolean.FALSE;
				}
			}
			else
			{
				isShowOrHidePariticipant = Boolean.FALSE;
			}
		}
		else
		{
			isShowOrHidePariticipant = Boolean.FALSE;
		}
		return isShowOrHidePariticipant;
	}


	/**
	 * 根据流程实例id获取流程反馈信息
	 * @return
	 */
	public List<Map<String, Object>> getFeedbackInfo(){
        String processInstanceId = (String) getPageCache().get("processInstanceId");
        TaskService taskService =super.getTaskService();
        List<Map<String, Object>> feedbackInfos = taskService.getFeedbackInfosByProcessInstanceId(processInstanceId);
		return feedbackInfos;
	}

	
	/**
	 * 保存反馈内容
	 * @param feedbackMsg
	 */
	public void saveFeedbackInfo(ILocaleString feedbackMsg){
		HashMap<String, Object> customParam = new HashMap<>();
		customParam.put("businesskey",(String)getPageCache().get("businesskey"));
		// The cached process instance id must be a numeric string; a missing or non-numeric value
		// makes the parse throw.
		customParam.put("processInstanceId", Long.parseLong((String)getPageCache().get("processInstanceId")));
		customParam.put("feedbackMsg",feedbackMsg);
		getTaskService().saveFeedbackInfo(customParam);
	}
	
	/**
	 * 删除反馈信息
	 * @param feedbackId
	 */
	public  void deleteFeedbackInfoById(String feedbackId){
		getTaskService().deleteFeedbackInfoById(feedbackId);
	}

	// 根据映射和键获取对应的值
	protected String getValueFromMap( Map<String, Object> map, String key )
	{
		// Returns null for an empty map, a missing key or a null value; any other value goes
		// through toString.
		String ret = null;
		if( WfUtils.isNotEmptyForMap( map ) )
		{
			Object value = map.get(key);
			if( null != value )
			{
				ret = value.toString();
			}
		}

		return ret;
	}
	/**
	 *
	 * 生成新的页面id并缓存，用于防止重复打开页面
	 * @return
	 */
	protected String getPageId(String taskId) {
		// Each call makes a new id and overwrites the one stored for this task.
		String tabItemPageid = UUID.randomUUID().toString();
		getPageCache().put("hasCurrentPageTab"+taskId,tabItemPageid);
		return tabItemPageid;

	}
	/**
	 *  判断当前是否有该待办的页面，如果有，返回true，否则false。避免重复打开
	 * @param taskId
	 * @return
	 */
	protected boolean hasCurrentPageTab(String taskId) {
		// A live page is brought to the front and true is returned; a stored id whose view is gone
		// is removed so the next open goes ahead.
		String pageId = (String) getPageCache().get("hasCurrentPageTab"+taskId);
		if( WfUtils.isNotEmpty( pageId ) )
		{
			IFormView formView = getView().getViewNoPlugin( pageId );
			if (formView != null) {
				formView.activate();
				getView().sendFormAction(formView);
				return true;
			} else {
				getPageCache().remove("hasCurrentPageTab"+taskId);
			}
		}
		return false;
	}

	/**
	 * 获取选中的行对象
	 * 
	 * @param entryEntityName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected DynamicObject getSelectRowData(String entryEntityName) {
		// 获取所有的 entry
		AbstractGrid grid = this.getView().getControl(entryEntityName);
		if (grid != null) {
			// 焦点的所在行
			int row = grid.getEntryState().getFocusRow();
			logger.info("getSelectRowData -- row:" + row);
			// The focus row is -1 when no row has focus, and then null is returned.
			if (row > -1) {
				IDataModel model = this.getModel();
				DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
				// 所有的行
				DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryEntityName);
				logger.info("getSelectRowData -- entrys:" + entrys);
				return (DynamicObject) entrys.get(row);
			}
		}
		return null;
	}
}
