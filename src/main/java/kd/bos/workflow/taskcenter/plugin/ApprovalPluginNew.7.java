package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

/**
 * Values deserialized from page-cache JSON are cast to generic maps and lists throughout this
 * class.
 */
@SuppressWarnings("unchecked")
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	/**
	 * 获取下一步节点信息数据
	 *
	 * @param auditNumber
	 *            pagecache取值key值
	 * @param auditType
	 *            审核任务类型
	 * @param context
	 *            审批任务执行上下文
	 * @return 下一步节点信息map
	 */
	protected Map<String, Object> getNextNodeData(String auditNumber, String auditType, TaskHandleContext context) {
		Map<String, Object> nextUserTaskNodeMap = null;
		// pc模式下存在可用的缓存时直接使用缓存的下一步节点信息
		String auditNumberCache = this.getPageCache().get(auditNumber + "pcMode");
		String auditCacheUnUsable = this.getPageCache().get("auditCacheUnUsable");
		String addsign = this.getPageCache().get("addsign");
		// The cached next-node data is reused only when there is no "addsign" entry, a cached
		// value exists for this tab, and "auditCacheUnUsable" is absent or not "true". Otherwise
		// the data is rebuilt from the process, which needs "taskid" in the page cache as a
		// number.
		if (addsign == null && null != auditNumberCache && (!WfUtils.isNotEmpty(auditCacheUnUsable) || !Boolean.parseBoolean(auditCacheUnUsable))) {
			nextUserTaskNodeMap = (Map<String, Object>) SerializationUtils.fromJsonString(auditNumberCache, Map.class);
		} else {
			AuditTask auditTask = null;
			if (context == null) {
				auditTask = (AuditTask) this.getAuditTaskElements();
			} else {
				auditTask = (AuditTask) context.getFlowElement();
			}
			nextUserTaskNodeMap = getNextUserTaskNode(auditType, auditNumber, auditTask,
					this.getPageCache().get("businesskey"), Long.valueOf(this.getPageCache().get("taskid")),
					context == null ? null : context.getTask());
			// 重新获取后移除缓存不可用标记
			getPageCache().remove("auditCacheUnUsable");
		}
		return nextUserTaskNodeMap;
	}

	/**
	 * entryentity下拉数据封装
	 * @param nextUserTaskNodeMap　包含下一节点数据的元数据
	 * @param auditType　审批任务类型
	 * @param auditNumber　当前点击页签
	 * @param context　审批任务执行过程的上下文
	 */
	protected Map<String, Object> getNextNodeEntryEntityData(Map<String, Object> nextUserTaskNodeMap,
			String auditType, String auditNumber, TaskHandleContext context) {
		Map<String,String> cacheMap=new HashMap<>();
		Map<String,Object> getNextNodeMap=new HashMap<>();
		List<Map<String, Object>> nextNodeData = (List<Map<String, Object>>) nextUserTaskNodeMap.get("dataItems");
		Boolean isShowHref = Boolean.FALSE;
		List<Map<String, Object>> nextNodeMapList = new ArrayList<Map<String, Object>>();
		String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
		Map<String, Object> nextNodeRejectMap = null;
		if (null != nextNodeMapByReject) {
			nextNodeRejectMap = (Map<String, Object>) SerializationUtils.fromJsonString(nextNodeMapByReject,
					Map.class);
		}

		AuditTask auditTask = null;
		if (context == null) {
			auditTask = (AuditTask) this.getAuditTaskElements();
		} else {
			auditTask = (AuditTask) context.getFlowElement();
		}
	
		if (nextNodeData != null && 0 < nextNodeData.size()) {
			// Approve and non-dynamic reject show the node list unchanged. Dynamic reject and
			// forceReject show only the nodes the process instance has already flowed through.
			if ("approve".equals(auditType) || ("reject".equals(auditType) && !auditTask.isDynamicReject())) {
				nextNodeMapList = nextNodeData;
				isShowHref = (Boolean) nextUserTaskNodeMap.get("isShowHref");
				if("reject".equals(auditType)) {
					// The first row is stored as the current reject target, so
					// showSubmitApprovalData can read it back under the same key.
					cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeData.get(0)));
				}
			} else if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
				List<Map<String, Object>> nextNodeDataList = filterUnFlowThrough(nextNodeData,
						Long.valueOf(this.getPageCache().get("processInstanceId")));
				// A reject target the user already picked for this tab is kept. Otherwise the
				// first node the instance has passed through is used, so the filtered list must
				// not be empty here.
				if (null == nextNodeRejectMap) {
					nextNodeRejectMap = nextNodeDataList.get(0);
				}
				nextNodeMapList.add(nextNodeRejectMap);
				cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeRejectMap));
				// The link for choosing another target appears only when there is more than one
				// reject target.
				if (null != nextNodeDataList && nextNodeDataList.size() > 1) {
					isShowHref = Boolean.TRUE;
				} else {
					isShowHref = Boolean.FALSE;
				}
				getNextNodeMap.put("dataItems", nextNodeDataList);
			}
		}
		getNextNodeMap.put("isShowHref",isShowHref);
		cacheMap.put("isShowHref", isShowHref.toString());
		getNextNodeMap.put("nextNodeMapList", nextNodeMapList);
		if(WfUtils.isNotEmptyForMap(cacheMap)) {
			this.getPageCache().put(cacheMap);
		}
		return getNextNodeMap;
	}

	/**
	 * 审批节点特殊任务处理(加签、委派、抄送、提醒、协调)提交前页面展示
	 * 
	 * @param approvalMsg
	 *            审批意见
	 * @param subscribeSign
	 *            是否订阅此条待办
	 * @param pageId
	 *            pageid
	 * @param checkedValue
	 *            当前选中的页签与节点值拼接的值，示例：textfield_empname_and_id_and_audittypevalue
	 * @param dataItems
	 *            下一步处理人列表（适用于转交、加签）
	 * @return 返回页面展示的基础数据
	 */
	public JSONObject showSubmitApprovalData(ILocaleString approvalMsg, Boolean subscribeSign, String pageId,
			String checkedValue, String dataItems) {
		// checkedValue must hold at least three segments joined by "_and_". Segment 1 is the tab
		// number and segment 2 is the audit type, and the literal "null" becomes null. For
		// "x_and_tab1_and_reject", auditNumber is "tab1" and auditType is "reject".
		String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
		String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
		String nextNodeNumber = null;
		String nextNodeText = null;
		if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
			String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
			if (null != nextNodeMapByReject) {
				Map<String, Object> nextNodeMap = (Map<String, Object>) SerializationUtils
						.fromJsonString(nextNodeMapByReject, Map.class);
				nextNodeNumber = (String) nextNodeMap.get("nextNodeValue");
				nextNodeText = (String) nextNodeMap.get("nextNodeText");
			}
		}
		JSONObject arg = new JSONObject();
		arg.put("textAreaValue", approvalMsg);
		arg.put("subscribeSign", subscribeSign);
		arg.put("pageId", pageId);
		arg.put("checkedValue", checkedValue);
		arg.put("nextNodeNumber", nextNodeNumber);
		arg.put("nextNodeText", nextNodeText);
		arg.put("dataItems", dataItems);

		return arg;

	}

	
	/**
	 * 设置抄送、加签、委派、选择人、被抄送关闭编辑页面调整处理人数据
	 * 
	 * @param entryentity_nextnode
	 *            旧entity属性id
	 * @param textfield_nextnodevalue
	 *            旧属性列displayIdsip
	 * @param returnDataList
	 *            返回数据列表
	 * @return 新的dataItems
	 */
	protected List<Map<String, Object>> setCloseModifyPageDataItems(String entryentity_nextnode,
			String textfield_nextnodevalue, List<Map<String, Object>> returnDataList) {
		String nextDealPersonValue = null;
		String nextDealPersonText = null;
		String avatar = null;
		StringBuilder nextDealPersonValueMsg = new StringBuilder();
		StringBuilder nextDealPersonTextMsg = new StringBuilder();

		Map<String, Object> selectData = new HashMap<>();
		// 已选择下级处理人
		List<Map<String, Object>> dataItems = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(this.getPageCache().get("dataItems"), List.class);
		logger.info("setCloseModifyPageDataItems -- dataItems:" + dataItems);
		int index = 0;

		// 当前选择的页签的displayId+节点编码的值串
		String nextDealPersonValues = "";
		// 说明是从选择人进入的
		String selectPersonIndex = this.getPageCache().get("selectPersonIndex");
		if (selectPersonIndex != null) {
			Integer personIndex = Integer.valueOf(selectPersonIndex);
			nextDealPersonValues = (String) this.getModel().getValue("textfield_nextnodevalue", personIndex.intValue());
			this.getPageCache().remove("selectPersonIndex");
		} else {
			DynamicObject object = this.getSelectRowData(entryentity_nextnode);
			logger.info("setCloseModifyPageDataItems -- DynamicObject:" + object);
			if (null != object && null != object.get(textfield_nextnodevalue)) {
				nextDealPersonValues = object.get(textfield_nextnodevalue).toString();
			}
		}
		logger.info("setCloseModifyPageDataItems -- nextDealPersonValues:" + nextDealPersonValues);
		// 节点编码
		String nodeValue = nextDealPersonValues.split("_and_")[1];
		// 添加人员字符串
		int personValueIndex = nextDealPersonValues.indexOf("_and_");
		// The value must contain "_and_". For "1,2_and_UserTask1", nodeValue is "UserTask1", and
		// nodeValues keeps the separator as "_and_UserTask1", which is appended back after the new
		// person ids.
		String nodeValues = nextDealPersonValues.substring(personValueIndex, nextDealPersonValues.length());

		// 循环选中的原始数据
		for (Map<String, Object> data : dataItems) {
			if (data.get("nextNodeValue") != null && data.get("nextNodeValue").equals(nodeValue)) {
				// data数据
				selectData = data;
				// index
				index = dataItems.indexOf(data);
				// 存在原始数据值
				break;
			}
		}
		// When no row matches the node, index stays 0, so the first row is replaced and selectData
		// is still the empty map.
		dataItems.remove(index);
		logger.info("setCloseModifyPageDataItems -- selectData:" + selectData);
		// 设置原始数据，用于可撤回操作
		this.setOriginalData(nodeValue, selectData);
		// 获取节点信息
		String processDefinitionId = this.getPageCache().get("processDefinitionId");
		String processInstanceId = this.getPageCache().get("processInstanceId");
		BpmnModel bpmnModel = this.getRepositoryService().getBpmnModel(Long.valueOf(processDefinitionId),
				Long.valueOf(processInstanceId));
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		// 判断节点是否为空，
		String displayInfoStr = "";
		if (nodeValue != null && !"null".equals(nodeValue) && process.getFlowElement(nodeValue) instanceof UserTask) {
			UserTask userTask = (UserTask) process.getFlowElement(nodeValue);
			ParticipatantModel participant = userTask.getParticipant();
			displayInfoStr = participant.getDisplayInfo();
		}
		// 通过变量
		VariableScope execution = super.getTaskService()
				.getTaskExecutionById(Long.parseLong(this.getPageCache().get("taskid")));
		// displayInfo stays an empty locale string when the node is not a UserTask or has no
		// display info.
		ILocaleString displayInfo = new LocaleString();
		Task task = getTaskService().getTask(Long.parseLong(this.getPageCache().get("taskid")));
		if (WfUtils.isNotEmpty(displayInfoStr)) {
			displayInfo = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(),
					String.format("%s.participant.displayInfo", task.getTaskDefinitionKey()), displayInfoStr);
		}
		String entityNumber = this.getPageCache().get("entitynumber");
		for (Map<String, Object> returnDataMap : returnDataList) {
			nextDealPersonValue = null == returnDataMap.get("returnDataUserId") ? ""
					: returnDataMap.get("returnDataUserId").toString();
			nextDealPersonText = null == returnDataMap.get("returnDataUserName") ? ""
					: returnDataMap.get("returnDataUserName").toString();
			// Each returned entry ends with '、'. For entries "1,2" and "3" on node UserTask1, the
			// final value is "1,2、3、_and_UserTask1".
			nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
			// 页签下一节点人的头像及描述
			if (WfUtils.isNotEmpty(nextDealPersonValue)) {
				String[] nextDealPersonValueArray = nextDealPersonValue.split(",");
				List<Long> nextDealPersonValueList = new LinkedList<Long>();
				for (String string : nextDealPersonValueArray) {
					nextDealPersonValueList.add(Long.valueOf(string));
				}
				DynamicObject[] usersArray = BusinessDataServiceHelper.load("bos_user",
						"id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
						new QFilter[] { new QFilter("id", "in", nextDealPersonValueList) });
				RepositoryService repositoryService = ((WorkflowService) ServiceFactory
						.getService(WorkflowService.class)).getRepositoryService();
				DynamicObjectCollection users = new DynamicObjectCollection();

				for (int i = 0; i < usersArray.length; i++) {
					users.add(usersArray[i]);
				}
				// 是否禁用预计算岗位加签
				if (WfConfigurationUtil.disablePreComputeParticipantPosition()) {
					if (WfUtils.isNotEmptyForCollection(users)) {
						for (DynamicObject user : users) {
							nextDealPersonTextMsg.append((Object) user.get("name")).append('、');
						}
					}
				} else {
					Map<Long, ILocaleString> expression = repositoryService.getParticipantDisplayValue(users, execution,
							displayInfo, entityNumber, this.getPageCache().get("businesskey"));
					// 解析下一节点参与者
					Set<Map.Entry<Long, ILocaleString>> expressionEntrySet = expression.entrySet();
					for (Map.Entry<Long, ILocaleString> entry : expressionEntrySet) {
						if (WfUtils.isNotEmpty(entry.getValue())) {
							nextDealPersonTextMsg.append(entry.getValue().getLocaleValue()).append('、');
						}
					}
				}
			}
			// Only the first returned entry supplies the avatar. The NOBODY picture is used when
			// none is found.
			if (null == avatar) {
				avatar = (String) super.getTaskService().getUserInfosByUserId(Long.valueOf(nextDealPersonValue))
						.get("avatar");
			}
		}
		if (selectData == null) {
			selectData = new HashMap<>();
		}
		// 设置处理人的值
		selectData.put("nextDealPersonValue", nextDealPersonValueMsg.append(nodeValues).toString());
		selectData.put("nextDealPersonText", nextDealPersonTextMsg.toString());
		if (WfUtils.isEmpty(avatar)) {
			avatar = PictureResourceEnum.NOBODY.getValue();
		}
		selectData.put("avatar", avatar);
		dataItems.add(index, selectData);
		// 启动可撤回的处理
		this.getPageCache().put("isShowRecall", "true");
		return dataItems;
	}

	/**
	 * 设置原始数据
	 * 
	 * @param nodeValue
	 *            当前分录ID
	 * @param selectData
	 *            当前选择的数据
	 */
	private void setOriginalData(String nodeValue, Map<String, Object> selectData) {
		// 获取栈
		Stack<Map<String, Object>> originalDatas = null;
		Map<String, Object> originalMap = null;
		if (null != this.getPageCache().get("originalDatas")) {
			originalDatas = (Stack<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache()
					.get("originalDatas"), Stack.class);
		} else {
			originalDatas = new Stack<Map<String, Object>>();
		}
		// The stack holds one single-entry map per node code.
		if (0 != originalDatas.size()) {
			for (Map<String, Object> map : originalDatas) {
				if (map.containsKey(nodeValue)) {
					originalMap = map;
					break;
				}
			}
		}
		// 存在已添加
		if (null != originalMap) {
			// A node changed again is moved to the top but keeps its first saved data, so recall
			// restores the row as it was before any change.
			originalDatas.remove(originalMap);
		} else {
			originalMap = new HashMap<>();
			originalMap.put(nodeValue, selectData);
		}
		originalDatas.push(originalMap);
		this.getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
	}

	/**
	 * 加签及抄送后执行撤回操作
	 * 
	 * @return 新的dataItems
	 */
	protected List<Map<String, Object>> setChangePersonRecall() {
		// 获取栈
		Stack<Map<String, Object>> originalDatas = (Stack<Map<String, Object>>) SerializationUtils
				.fromJsonString(this.getPageCache().get("originalDatas"), Stack.class);
		// 上次选择的{id:data}的map
		Map<String, Object> originalMap = originalDatas.pop();
		String nodeValue = null;
		Map<String, Object> selectData = null;
		if (null != originalMap) {
			Set<Map.Entry<String, Object>> entrySet = originalMap.entrySet();
			if (null != entrySet) {
				for (Map.Entry<String, Object> entry : entrySet) {
					// Only the first entry is taken. Each map pushed by setOriginalData holds
					// exactly one.
					if (WfUtils.isEmpty(nodeValue)) {
						nodeValue = entry.getKey();
						selectData = (Map<String, Object>) entry.getValue();
					}
				}
			}
		}
		// 已选择下级处理人
		List<Map<String, Object>> dataItems = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(this.getPageCache().get("dataItems"), List.class);

		int index = 0;

		for (Map<String, Object> data : dataItems) {
			if (data.get("nextNodeValue") != null && data.get("nextNodeValue").equals(nodeValue)) {
				index = dataItems.indexOf(data);
				break;
			}
		}
		// The row for the popped node is swapped back in place, or the first row when no node
		// matches.
		dataItems.remove(index);
		dataItems.add(index, selectData);
		// 如果数据没有了，关闭可撤回功能
		Boolean isShowRecall = Boolean.TRUE;
		if (originalDatas.isEmpty()) {
			isShowRecall = Boolean.FALSE;
			// The cache entry is removed rather than stored empty, so setOriginalData starts a
			// fresh stack next time.
			this.getPageCache().remove("originalDatas");
		} else {
			this.getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
		}
		this.getPageCache().put("isShowRecall", isShowRecall.toString());

		return dataItems;
	}

	/**
	 * 显示云之家移动端页面
	 * 
	 * @param isShowYunzhijiaPage
	 * @param param
	 */
	public void showYunzhijiaPage(Boolean isShowYunzhijiaPage,Map<String,Object> param,String flexpanelap_cameprogresspanel,String flexpanelap_subscribepanel,String progresslabel) {

		if (isShowYunzhijiaPage) {
			Boolean isYunzhijiaTask = null;
			// 是否为内部投票节点任务
			Boolean isBackToBackVote = null;
			// 父任务ID
			String parentTaskIdString = null;
			// 父任务ID
			Long parentTaskId = null;
			// An empty param falls back to the page cache. A non-empty param must carry
			// "isYunzhijiaTask" and "isBackToBackVote", because both are read with toString.
			if (param.isEmpty()) {
				parentTaskIdString = this.getPageCache().get("parenttaskid");
				isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
				isBackToBackVote = Boolean.parseBoolean(this.getPageCache().get("isBackToBackVote"));
			} else {
				parentTaskIdString = (String)(String) param.get("parenttaskid");
				isYunzhijiaTask = Boolean.parseBoolean(param.get("isYunzhijiaTask").toString());
				isBackToBackVote = Boolean.parseBoolean(param.get("isBackToBackVote").toString());
			}

			if (isYunzhijiaTask) {
				this.getView().setVisible(Boolean.TRUE, new String[] {flexpanelap_cameprogresspanel});
				// 如果不为背靠背投票，则显示订阅此条待办
				this.getView().setVisible(!isBackToBackVote, new String[] {flexpanelap_subscribepanel});
				Label label = (Label) this.getControl(progresslabel);
				parentTaskId = Long.parseLong(parentTaskIdString);
				// 获取多人审批任务参与处理人数及参与处理人数
				Map<String, Integer> ParticipantAndApproverCount = this.getTaskService()
						.getSignParticipantAndApproverCount(parentTaskId);
				// The count query has already run even when the label control is absent.
				if (label == null) {
					return;
				}
				// With no approvers yet, the first-approver message is shown. Otherwise the label
				// shows handled over participants, e.g. 2 of 5 as "2/5人已处理".
				int approvaledUserCount = ParticipantAndApproverCount.get("approver").intValue();
				if (approvaledUserCount == 0) {
					label.setText(
							ResManager.loadKDString("您是第一个审批的人", "ApprovalPluginNew_23", "bos-wf-formplugin", new Object[0]));
				} else {
					int yzjParticipantCount = ParticipantAndApproverCount.get("participant").intValue();
					String text = String.format(
							ResManager.loadKDString("%1$s/%2$s人已处理", "ApprovalPluginNew_59", "bos-wf-formplugin", new Object[0]),
							new Object[] { Integer.valueOf(approvaledUserCount), Integer.valueOf(yzjParticipantCount) });
					label.setText(text);
				}
			} else {
				this.getView().setVisible(Boolean.FALSE,
						new String[] { flexpanelap_cameprogresspanel, flexpanelap_subscribepanel });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { flexpanelap_cameprogresspanel, flexpanelap_subscribepanel });
		}

	}

	// 截取真实数据，值的数据value：displayIds +（、）+ nodeNumber
	protected Object getRealValue(String value) {
		// Returns everything before the last '、', or null when there is none. For
		// "1,2、3、_and_UserTask1", the result is "1,2、3".
		String realValue = null;
		int index = 0;
		if (value.contains("、")) {
			index = value.lastIndexOf('、');
			realValue = value.substring(0, index);
		}
		return realValue;
	}
	
	/**
	 * 清空输入框，切换页签及初始情况展示ListING数据
	 * 
	 * @param model             模型
	 * @param entryName         发起人界面entity分录名称
	 */
	protected void showClearEntryEntity(IDataModel model, String entryName) {
			ApprovalPluginUtil.clearEntryEntity(getView(), entryName);
	}
	
	/**
	 * 审批页面设置标题
	 * @param auditType       审批任务类型
	 * @param controlName     控件名称 
	 * @param isYunzhijiaTask       是否云之家任务
	 */
	protected void setNextNodeTitle(String auditType, String controlName, Boolean isYunzhijiaTask) {
		Label labelap_nextnode = (Label) this.getControl(controlName);
		String title = null;
		if ("approve".equals(auditType)) { // 审核通过
			title = ResManager.loadKDString("下一步节点", "ApprovalPluginNew_5", "bos-wf-formplugin", new Object[0]);
		} else if ("reject".equals(auditType)) { // 审核不通过
			// isYunzhijiaTask must not be null for reject, because it is unboxed here.
			if (isYunzhijiaTask) {
				title = ResManager.loadKDString("最终结果不同意驳回至", "ApprovalPluginNew_7", "bos-wf-formplugin", new Object[0]);
			} else {
				title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin", new Object[0]);
			}
		} else if ("forceReject".equals(auditType)) {
			title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin", new Object[0]);
		}else if("auditType_transfer".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_8", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName());
		}else if("audittype_circulation".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_9", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCirculationName());
		}else if("audittype_reminder".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_10", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getUrgeName());
		}else if("audittype_coordinate".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_11", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName());
		}else if("audittype_coordinaterp".equals(auditType)) {
			title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_12", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName());
		}
		// An audit type matched by none of the branches sets a null title.
		labelap_nextnode.setText(title);
	}
}
