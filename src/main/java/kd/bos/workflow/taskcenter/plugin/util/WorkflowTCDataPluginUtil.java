/*
 * Opens task-center pages for workflow tasks: the approval page, the bill behind a task, the
 * manual draw and push forms, and the circulation log. Each tab opened for a task gets a random
 * page id, which is stored in the parent view's page cache under a key made from the type, the
 * task id, the current user and the parent page id. Before opening a page again, hasCurrentPageTab
 * looks up that key and brings the existing tab to the front. getApprovalParameter reports a
 * failure by putting an errorInfo custom param on the parameter it returns, and callers must check
 * it before showing the form.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.separatestorage.SeparateStorageFormService;
import kd.bos.workflow.task.TaskModelExternalService;
import kd.bos.workflow.task.utils.TaskModelUtils;

public class WorkflowTCDataPluginUtil {

	private static Log logger = LogFactory.getLog(WorkflowTCDataPluginUtil.class);
	/**
	 * Custom-param key that getApprovalParameter sets when the page must not open; its value is
	 * either TASKISNOTEXIST or a message to show the user.
	 */
	public static final String ERROR_INFO = "errorInfo";
	public static final String TASKISNOTEXIST = "taskIsNotExist";
	/**
	 * Type that getCurrentPageTab uses when the caller passes an empty type.
	 */
	public static final String HANDLEDATA = "handleData";
	/**
	 * Resource id for the "data may have been handled, refreshing" tip used in
	 * openBillViewParameter.
	 */
	private static final String WORKFLOW_TC_DATA_PLUGIN_5 = "WorkflowTCDataPlugin_5";

	/**
	 * 打开审批页面，如果已经打开了审批页面则将焦点转移到该页面
	 */
	public static boolean showMCenterTaskAndProcessPage(Long id, IFormView view, CloseCallBack callBack, String type) {

		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		TaskInfo taskInfo = taskService.findTaskByIdAndType(id, type);
		// A null task means nothing was opened, so false is returned and the caller can react to
		// it.
		if (taskInfo == null) {
			return false;
		}
		// Only to-do and handled tasks may open in a browser tab; every other type goes straight
		// to the approval page.
		if (!"toHandle".equals(type) && !"handled".equals(type)) {
			return showApprovalPage(id, taskInfo, view, callBack, type);
		}
		if (TaskModelUtils.isBizTaskOpenByBrowserTab(taskInfo)) {
			return showTaskHandlePageByOpenUrl(taskInfo, view);
		} else {
			return showApprovalPage(id, taskInfo, view, callBack, type);
		}
	}

	/**
	 * 打开审批页面，如果已经打开了审批页面则将焦点转移到该页面
	 *
	 * @param id 跳转传参，实际上是taskId
	 * @param view 来源页面
	 * @param type 参数taskId 的业务类型，参考taskCategry
	 */
	public static Boolean showApprovalPage(Long id, TaskInfo taskInfo, IFormView view, CloseCallBack callBack, String type) {

		// 查看当前有无窗口已经打开
		if (hasCurrentPageTab(id, type, view)) {
			// An already open tab has been activated and counts as shown.
			return true;
		}
		return showApprovalPageDetail(view, id, taskInfo, callBack, type);
	}

	@Deprecated
	public static Boolean showApprovalPage(Long taskId, IFormView view, CloseCallBack callBack, String type) {
		// Kept for old callers: it loads the task itself and then delegates to the overload that
		// takes a TaskInfo.
		TaskInfo taskInfo = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getTaskService().findTaskByIdAndType(taskId, type);
		return showApprovalPage(taskId, taskInfo, view, callBack, type);
	}

	public static Boolean showTaskHandlePageByOpenUrl(TaskInfo taskInfo, IFormView view) {
		TaskModelExternalService taskModelService = TaskModelExternalService.create();
		// The second argument true is passed through to the external service; an empty link means
		// no URL is opened and false is returned.
		String trdSsoUrl = taskModelService.getFormServiceLink(taskInfo, true);
		if (WfUtils.isNotEmpty(trdSsoUrl)) {
			view.openUrl(trdSsoUrl);
			return true;
		}
		return false;
	}

	/**
	 * @param type 业务类型，参考taskCategry
	 */
	private static Boolean showApprovalPageDetail(IFormView view, Long id, TaskInfo taskInfo, CloseCallBack callBack, String type) {

		// The parameter is built against the parent view so that the page id is cached where
		// hasCurrentPageTab later looks for it.
		FormShowParameter parameter = getApprovalParameter(id, taskInfo, callBack, view.getParentView(), type);
		ArchiveFormService.create().setArchiveRouteInfo(view, parameter);
		SeparateStorageFormService.create().setSeparateStorageKey(parameter);
		// A non-empty errorInfo means that getApprovalParameter stopped early and the parameter
		// has no form id to show.
		Object errorInfo = parameter.getCustomParam(ERROR_INFO);

		// 如果错误信息不为空表示任务不存在或任务已被冻结
		if (WfUtils.isNotEmptyString(errorInfo)) {
			// Only a missing task returns false; a missing bill or a frozen task shows the message
			// as a tip and still returns true.
			if (TASKISNOTEXIST.equals(errorInfo)) {
				// 任务不存在时返回FALSE，表示单据没有弹出
				return false;
			}
			view.showTipNotification((String) errorInfo, 3000);
		} else {
			// 如果单据存在
			IFormView formView = view.getParentView();
			// With a parent view, the form opens inside it and sendFormAction pushes the queued
			// commands to it; without one, the form opens as a main new tab page.
			if (null != formView) {
				formView.showForm(parameter);
				view.sendFormAction(formView);
			} else {
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				view.showForm(parameter);
			}
		}
		return true;
	}

	public static void openBillViewParameter(String type, Long taskId, IFormView view, String billFormId) {
		// 查看当前有无窗口已经打开
		if (hasCurrentPageTab(taskId, "showBill" + type, view)) {
			return;
		}
		String formkey, businesskey;
		boolean isBillExist = false;
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Map<String, String> billInfo = taskService.getBillForTaskCenter(taskId, type);
		String entitynumber = null;
		businesskey = null;
		formkey = null;
		String billType = null;
		String procInstId = null;
		String formkeyview = null;
		String taskDefinitionKey = null;
		if (billInfo != null) {
			entitynumber = billInfo.get("entitynumber");
			businesskey = billInfo.get("businesskey");
			formkey = billInfo.get("formkey");
			formkeyview = billInfo.get("formkeyview");
			billType = billInfo.get("billtype");
			procInstId = billInfo.get("processinstanceid");
			taskDefinitionKey = billInfo.get("taskDefinitionKey");
			// The bill is checked in its own entity before any parameter is built; a missing bill
			// ends with a tip.
			isBillExist = WfUtils.exist(entitynumber, businesskey);
			if (!isBillExist) {
				view.showTipNotification(WFMultiLangConstants.getBillNotExistTip(), 3000);
				return;
			} else {
				// The form key falls back in order: a blank formkey uses formkeyview when that is
				// non-empty, otherwise entitynumber; for example, formkey "" with formkeyview null
				// gives the entity number.
				if (null == formkey || 0 == formkey.trim().length()) {
					if (!WfUtils.isEmptyString(formkeyview)) {
						formkey = formkeyview;
					} else {
						formkey = entitynumber;
					}
				}
				// A form key or business key that is still empty after the fallback ends with the
				// refresh tip instead of opening a form.
				if (WfUtils.isEmpty(formkey) || WfUtils.isEmpty(businesskey)) {
					view.showTipNotification(ResManager.loadKDString("当前数据可能已经被其他人处理，小云正在为您刷新页面，以获取最新数据。", WORKFLOW_TC_DATA_PLUGIN_5, "bos-wf-formplugin"), 3000);
					return;
				}
				FormShowParameter para_base = new FormShowParameter();
				para_base.getCustomParams().put("source", "taskmonitor");
				para_base.getCustomParams().put("rowId", taskId);
				// The business key is converted to the primary-key type of the entity before it is
				// passed as pkId.
				para_base.getCustomParams().put("pkId", WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
				para_base.getCustomParams().put("BillFormId", billFormId);
				para_base.getCustomParams().put("type", type);
				para_base.getCustomParams().put("procInstId", procInstId);
				para_base.getCustomParams().put("taskId", taskId);
				para_base.setCustomParam("taskDefinitionKey", taskDefinitionKey);
				para_base.setCustomParam("formkey", formkey);
				para_base.setCustomParam("businessKey", businesskey);
				para_base.setCustomParam("entityNumber", entitynumber);

				ArchiveFormService.create().setArchiveRouteInfo(view, para_base);

				String appId = WfUtils.getAppIdForEntity(entitynumber);
				if (WfUtils.isNotEmptyString(appId)) {
					para_base.getCustomParams().put("ServiceAppId", appId);
				}

				// formId carries the real bill form key; the shown form itself is one of the two
				// wrapper pages chosen below.
				para_base.getCustomParams().put("formId", formkey);

				String name = WfUtils.getEntityNameProperty(formkey, billType).getLocaleValue();
				para_base.setCaption(name);
				// No-code flow processes open in bos_nocode_approvalpage; every other process type
				// opens in wf_openbills.
				if (ModelType.NoCodeFlow.name().equalsIgnoreCase(billInfo.get("processtype"))) {
					para_base.setFormId("bos_nocode_approvalpage");
				} else {
					para_base.setFormId("wf_openbills");
				}
				// The page id is registered in the parent view's cache, matching the lookup made
				// by hasCurrentPageTab at the top of this method.
				para_base.setPageId(getPageId(taskId, "showBill" + type, view.getParentView()));
				para_base.getOpenStyle().setTargetKey(getTargetTab());
				para_base.getOpenStyle().setShowType(ShowType.NewTabPage);
				view.showForm(para_base);
			}
		} else {
			view.showTipNotification(ResManager.loadKDString("您要查看的数据已经不存在，请刷新再试。", "WorkflowTCDataPlugin_11", "bos-wf-formplugin"), 3000);
		}
	}

	/**
	 * 查看当前页面是否有打开的审批页面
	 */
	public static boolean hasCurrentPageTab(long taskId, String type, IFormView view) {
		// Without a parent view there is no page cache to search, so a new page is always opened.
		if (view.getParentView() == null) {
			// 首页不用重复打开
			return false;
		}
		IFormView formView = getCurrentPageTab(taskId, type, view.getParentView());
		if (formView != null) {
			// 将焦点转移到该页面
			formView.activate();
			// The list selection in the calling view is cleared before the action is sent to the
			// activated tab.
			clearSelectData(view);
			view.sendFormAction(formView);
			return true;
		}
		return false;
	}

	public static void clearSelectData(IFormView formView) {
		if (formView instanceof IListView) {
			IListView view = (IListView) formView;
			view.clearSelection();
		}
	}

	/**
	 * 生成随机的pageid，并按任务和类型缓存到页面缓存中
	 */
	public static String getPageId(long taskId, String type, IFormView view) {
		// A fresh UUID is made on every call; it is cached only when a view is given, so a page
		// opened with a null view can never be found again.
		String pageId = UUID.randomUUID().toString();
		if (null != view) {
			IPageCache parentPageCache = (IPageCache) view.getService(IPageCache.class);
			parentPageCache.put(getPageIdKey(taskId, type, view), pageId);
		}
		return pageId;
	}

	public static String getTargetTab() {
		// Target key of the sub main tab container that new-tab pages open into.
		return "_submaintab_";
	}

	/**
	 * 获取当前页面的审批页签
	 *
	 * @param type pageid取值的关键字
	 */
	public static IFormView getCurrentPageTab(long taskId, String type, IFormView view) {
		IFormView formView = null;
		// An empty type is looked up under handleData.
		if (WfUtils.isEmpty(type)) {
			type = HANDLEDATA;
		}
		if (null != view) {
			String pageIdkey = getPageIdKey(taskId, type, view);
			IPageCache parentPageCache = (IPageCache) view.getService(IPageCache.class);
			String pageId = parentPageCache.get(pageIdkey);
			if (WfUtils.isNotEmpty(pageId)) {
				// A page id is resolved to a view only when one is cached for this task, type,
				// user and parent page.
				formView = view.getViewNoPlugin(pageId);
			}
		}
		return formView;
	}

	/**
	 * 获取审批页面的FormShowParameter
	 *
	 * @param taskId 实际上是taskId
	 */
	public static FormShowParameter getApprovalParameter(Long taskId, CloseCallBack callBack, IFormView view) {
		// Convenience overload that always loads the task and builds the parameter as a to-do
		// (toHandle) task.
		TaskInfo taskInfo = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getTaskService().findTaskByIdAndType(taskId, "toHandle");
		return getApprovalParameter(taskId, taskInfo, callBack, view, "toHandle");
	}

	/**
	 * 获取审批页面的FormShowParameter
	 *
	 * @param id 实际上是taskId
	 */
	public static FormShowParameter getApprovalParameter(Long id, TaskInfo entity, CloseCallBack callBack, IFormView view, String type) {
		FormShowParameter parameter = new FormShowParameter();
		// A null task gives a parameter carrying only errorInfo = taskIsNotExist, with no form id
		// set.
		if (entity == null) {
			parameter.setCustomParam(ERROR_INFO, TASKISNOTEXIST);
			return parameter;
		}
		String entityNumber = entity.getEntityNumber();
		String businessKey = entity.getBusinessKey();
		// The bill check runs only when both the entity number and the business key are present;
		// an exception thrown by the check is treated as a missing bill.
		if (WfUtils.isNotEmpty(entityNumber) && WfUtils.isNotEmpty(businessKey)) {
			boolean isBillExist = true;
			try {
				isBillExist = WfUtils.exist(entity.getEntityNumber(), entity.getBusinessKey());
			} catch (Exception e) {
				isBillExist = false;
			}
			if (!isBillExist) {
				parameter.setCustomParam(ERROR_INFO, WFMultiLangConstants.getBillNotExistTip());
				return parameter;
			}
		}
		Boolean active = entity.isActive();
		// Only an explicit false freezes the task; a null active flag skips this check.
		if (StringUtils.isNotBlank(active) && !active) {
			parameter.setCustomParam(ERROR_INFO, ResManager.loadKDString("该任务已被冻结，不能处理。", "WorkflowTCDataPluginUtil_1", "bos-wf-formplugin"));
			return parameter;
		}
		String processingpage = entity.getProcessingPage();
		// An empty processing page and wf_approvalpage are both replaced by wf_approvalpage_bac.
		if (WfUtils.isEmpty(processingpage) || processingpage.equals("wf_approvalpage")) {
			processingpage = "wf_approvalpage_bac";
		}
		HashMap<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("taskId", id);
		customParams.put("type", type);
		customParams.put("billExist", true);
		ILocaleString captain = entity.getCaptionPC();
		// Without a PC caption, one is built from the start name and the entity name, with an
		// empty multi-language value standing in for a missing entity name.
		if (null == captain || WfUtils.isEmpty(captain)) {
			ILocaleString entityNameLocal = entity.getEntityName();
			ILocaleString entityName = WfUtils.isNotEmpty(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");
			captain = WfMultiLangUtils.getMultiLangValueCaption(entity.getStartName(), entityName);
		}
		if (captain != null && !WfUtils.isEmpty(captain.getLocaleValue())) {
			customParams.put("pCaption", captain.getLocaleValue());
		}
		// Every type other than toHandle opens read-only.
		if (!"toHandle".equals(type)) {
			// 只读，不弹已读 非待办 只读
			customParams.put("onlyView", true);
		}
		// A BOTP conversion page is never opened directly: apply types (toApply, applyed) get
		// wf_approvalbill, all other types get wf_approvalpage_bac, and both are read-only.
		if ("botp_convertop".equals(processingpage)) {
			if ("toApply".equals(type) || "applyed".equals(type)) {
				processingpage = "wf_approvalbill";
			} else {
				processingpage = "wf_approvalpage_bac";
			}
			customParams.put("onlyView", true);
		}
		if (entity.getControl() != null) {
			customParams.put("control", entity.getControl());
		}
		if (entity.getEntityNumber() != null) {
			customParams.put("entityNumber", entity.getEntityNumber());
		}
		if (entity.getBusinessKey() != null) {
			customParams.put("businessKey", entity.getBusinessKey());
		}
		if (entity.getProcessInstanceId() != null) {
			customParams.put("procInstId", entity.getProcessInstanceId());
		}
		// Unlike the keys above, these four are put even when their values are null.
		customParams.put("processDefinitionId", entity.getProcessDefinitionId());
		customParams.put("processInstanceId", entity.getProcessInstanceId());
		customParams.put("category", entity.getCategory());
		customParams.put("taskdefinitionkey", entity.getTaskDefinitionKey());

		// Must run after type is put, because the no-code handler reads it from customParams; it
		// may also overwrite entityNumber and businessKey.
		packageParameterForNoCodeFlow(entity, customParams);

		parameter.setPageId(getPageId(id, type, view));
		// In tile menu mode the page opens as a main new tab; otherwise it opens in the sub main
		// tab container.
		if (WfUtils.isTileMenuModel()) {
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else {
			parameter.getOpenStyle().setTargetKey(getTargetTab());
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		}
		// The whole custom-param map is replaced here, so anything put on the parameter earlier
		// would be lost.
		parameter.setCustomParams(customParams);
		if (null != callBack) {
			parameter.setCloseCallBack(callBack);
		}
		parameter.setFormId(processingpage);

		parameter.addCustPlugin("kd.bos.workflow.autogonext.plugin.ApprovalBeforeClosedPlugin");
		return parameter;
	}

	@Deprecated
	public static FormShowParameter getApprovalParameter(Long id, CloseCallBack callBack, IFormView view, String type) {
		// Kept for old callers: it loads the task by id and type and then delegates.
		TaskInfo taskInfo = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getTaskService().findTaskByIdAndType(id, type);
		return getApprovalParameter(id, taskInfo, callBack, view, type);
	}

	/**
	 * 处理无代码流程 打开审批页所需要的信息
	 */
	private static void packageParameterForNoCodeFlow(TaskInfo entity, HashMap<String, Object> customParams) {
		// Only user tasks of no-code flow processes get the extra parameters; any other task
		// returns without changes.
		if (entity == null || !(ModelType.NoCodeFlow.name().equalsIgnoreCase(entity.getProcessType()))) {
			return;
		}
		if (!"UserTask".equalsIgnoreCase(entity.getCategory())) {
			return;
		}
		Object type = customParams.get("type");
		if ("toHandle".equals(type)) {
			if (entity.getTaskDefinitionKey() != null) {
				customParams.put("userTaskActivityId", entity.getTaskDefinitionKey());
			}
			if (entity.getBusinessKey() != null) {
				customParams.put("userTaskBusinessKey", entity.getBusinessKey());
			}
			if (entity.getEntityNumber() != null) {
				customParams.put("userTaskEntityNumber", entity.getEntityNumber());
			}
			RuntimeService runtimeService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getRuntimeService();
			logger.info("packageParameterForNoCodeFlow runtimeService : " + runtimeService);
			if (runtimeService != null) {
				// Participant user ids are joined with commas and the trailing comma is cut; for
				// example, participants 11 and 12 give "11,12," and then "11,12".
				List<IdentityLinkEntity> identityLinkEntities = runtimeService.getIdentityLinksByTaskId(entity.getId());
				StringBuilder userIds = new StringBuilder();
				String userIdsStr = "";
				for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
					if ("participant".equals(identityLinkEntity.getType())) {
						userIds.append(identityLinkEntity.getUserId()).append(',');
					}
				}
				if (WfUtils.isNotEmptyString(userIds)) {
					userIdsStr = userIds.toString();
					userIdsStr = userIdsStr.length() == 0 ? "" : userIdsStr.substring(0, userIdsStr.length() - 1);
				}
				// When there are no participants, the value is the empty string rather than
				// absent.
				customParams.put("userTaskCurrentUserId", userIdsStr);
			}
		} else if ("handled".equals(type)) {
			if (entity.getTaskDefinitionKey() != null) {
				customParams.put("userTaskActivityId", entity.getTaskDefinitionKey());
			}
			if (entity.getBusinessKey() != null) {
				customParams.put("userTaskBusinessKey", entity.getBusinessKey());
			}
			if (entity.getEntityNumber() != null) {
				customParams.put("userTaskEntityNumber", entity.getEntityNumber());
			}
			// For handled tasks, the current user id is taken from the assignee, and only when the
			// task is a historic task instance.
			if (entity instanceof HistoricTaskInstanceEntityImpl) {
				logger.debug("packageParameterForNoCodeFlow not todo");
				customParams.put("userTaskCurrentUserId", ((HistoricTaskInstanceEntityImpl) entity).getAssigneeId());
			}
		}
		logger.info("packageParameterForNoCodeFlow userTaskCurrentUserId : " + customParams.get("userTaskCurrentUserId"));

		if (entity.getHandleState() != null) {
			customParams.put("handleState", entity.getHandleState());
		}
		// When the task has an execution, the entity number and business key are taken from the
		// historic process instance and replace those set by getApprovalParameter.
		if (entity.getExecutionId() != null) {
			HistoricProcessInstanceEntity processInstance = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getHistoryService().getHistoricProcessInstance(entity.getProcessInstanceId());
			if (processInstance != null) {
				customParams.put("entityNumber", processInstance.getEntitynumber());
				customParams.put("businessKey", processInstance.getBusinessKey());
			}
		}
	}

	/**
	 * 手工拉单
	 */
	public static void manualDraw(Long taskId, AbstractFormPlugin plugin, String closecallbackafterconvert) {
		IFormView formView = plugin.getView().getParentView();
		// The type key becomes "toHandle_button", which keeps the draw tab apart from the approval
		// tab of the same task.
		String formatType = String.format("%s%s", "toHandle", "_button");
		if (hasCurrentPageTab(taskId, formatType, plugin.getView())) {
			return;
		}
		BillShowParameter billShowParameter = new BillShowParameter();
		// The page id is cached in the parent view, the same view that hasCurrentPageTab searches.
		billShowParameter.setPageId(getPageId(taskId, formatType, formView));
		billShowParameter.getOpenStyle().setTargetKey(getTargetTab());
		billShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		// The target bill opens in add-new status, to be filled from the source task.
		billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);

		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		Map<String, Object> params = wfService.getTaskService().getTargetEntityInfoByTaskId(taskId);
		// The service returns the target entity and the params for the form; without an entity
		// number there is no form to open.
		String targetEntityNumber = (String) params.get("entityNumber");

		// 目标单据为空时提示错误信息
		if (WfUtils.isEmpty(targetEntityNumber)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("计算当前单据为空，请检查配置。", "WorkflowTCDataPluginUtil_5", "bos-wf-formplugin"), 3000);
			return;
		}

		billShowParameter.setFormId(targetEntityNumber);
		billShowParameter.addCustPlugin("kd.bos.workflow.runtime.plugin.BillConvertControlPlugin");
		billShowParameter.setHasRight(true);
		// The map returned by the service is changed in place and then becomes the custom params
		// of the bill.
		params.put("isIgnoreLicense", true);// 手工推单时不用判断许可
		params.put("taskid", taskId);// 待办
		billShowParameter.setCustomParams(params);

		// When the bill closes, the plugin is called back with the given key.
		billShowParameter.setCloseCallBack(new CloseCallBack(plugin, closecallbackafterconvert));
		formView.showForm(billShowParameter);

		// The show action is queued on the plugin's view, so it is sent on to the parent view
		// where the bill was opened.
		plugin.getView().sendFormAction(formView);

	}

	/**
	 * 手工推单 代办阶段
	 */
	public static void manualPush(List<Long> taskIds, String processingPage, AbstractFormPlugin plugin, String callbackKey) {
		try {
			WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
			// All the given tasks are combined into one conversion parameter, which is passed to
			// the push form as JSON under opparam.
			ConvertOpParameter opParameter = wfService.getTaskService().buildConvertOpParameter(taskIds);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(processingPage);
			showParameter.getCustomParams().put("opparam", SerializationUtils.toJsonString(opParameter));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("下推", "WorkflowTCDataPluginUtil_3", "bos-wf-formplugin"));

			showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackKey));
			showParameter.setHasRight(true);
			showParameter.getCustomParams().put("isIgnoreLicense", true);
			plugin.getView().showForm(showParameter);
		} catch (WFEngineException e) {
			plugin.getView().showTipNotification(e.getMessage());
		} catch (Exception e) {
			plugin.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。","WorkflowTCDataPluginUtil_4", "bos-wf-formplugin"));
		}
	}

	private static String getPageIdKey(long taskId, String type, IFormView view) {
		// The parts are joined without separators; for example, type toHandle, task 42, user 7 and
		// parent page p1 give "toHandle427p1".
		String pageIdkey = type + taskId;
		// The user id is added only when a request context exists, so keys from different users in
		// the same parent page stay apart.
		if (null != RequestContext.get()) {
			pageIdkey += RequestContext.get().getUserId();
		}
		if (null != view) {
			pageIdkey += view.getPageId();
		}
		return pageIdkey;
	}

	/**
	 * 获取传阅记录信息
	 *
	 * @param taskId 任务id
	 * @return 传阅记录
	 */
	public static FormShowParameter getCirculateLogParameter(Long taskId) {
		// Opens the circulation log of one task as a modal form, passing the task id under taskid.
		FormShowParameter para = new FormShowParameter();
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setFormId("wf_taskcirculationlog");
		para.setCustomParam("taskid", taskId);
		para.setCaption(ResManager.loadKDString("传阅记录", "WorkflowTCDataPluginUtil_6", "bos-wf-formplugin"));
		return para;
	}

}
