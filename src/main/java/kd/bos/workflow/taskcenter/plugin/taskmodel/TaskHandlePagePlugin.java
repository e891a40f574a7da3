/*
 * Form plugin that opens one workflow task for handling and embeds the related bill. On
 * afterCreateNewData it rebuilds the task context from the form's custom parameters, caches the
 * task fields in the page cache, hides the toolbar for handled tasks, loads a bill, an external
 * link or a no-bill label, and then fires a custom event for extra business plugins. The field
 * agentTaskHandleContext is set by getTaskDataInfo and read by every later step, so that call must
 * come first. A missing task shows a confirm box whose callback closes the page, and closing the
 * embedded bill also closes this page.
 */
package kd.bos.workflow.taskcenter.plugin.taskmodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.task.TaskModelExternalService;
import kd.bos.workflow.task.utils.TaskModelUtils;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 点击图标直接进行已待办的处理界面插件
 */
public class TaskHandlePagePlugin extends ApprovalPageTpl implements RowClickEventListener {

	/**
	 * Initialisation failures are logged here at info level with the full stack trace, and they
	 * are also shown to the user as a tip.
	 */
	private Log logger = LogFactory.getLog(TaskHandlePagePlugin.class);

	private static final String PANEL_TOOLBAR = "toolbarpanel";// 审批工具栏容器
	/**
	 * Control keys on this page; the bill panel, the iframe and the no-bill label are made visible
	 * only by loadBillPage.
	 */
	private static String PANEL_BILLSHOWPAGE = "billpageshowpanel";// 单据加载区域
	private static String FRAME_BILLSHOWPAGE = "billpageshowframe";// 单据加载区域
	private static String AP_TOOLBAR = "toolbarap";// 工具栏
	private static String BTN_AGREE = "btn_agree";// 同意
	private static String BTN_NOTAGREE = "btn_notagree";// 不同意
	private static String BTN_EXIT = "btn_exit";// 离开
	private static String LAB_NOBILLPAGE = "noshowbillpage";// 无单据审批

	/**
	 * Keys under which putTaskDataIntoPageCache stores task data in the page cache; ASSIGNEE is
	 * written only for historic tasks that have an assignee id.
	 */
	protected static final String TASKCATEGORY = "taskCategory";
	protected static final String ISBILLEXIST = "isBillExist";
	protected static final String ASSIGNEE = "assigneeid";
	protected static final String ISPCSHOW = "isPCShow";// （hidden）控制标识
	protected static final String FROMHISTORY = "fromHistory";// （hidden）控制标识
	protected static final String TASKTYPE = "tasktype";// （hidden）待办已办和抄送
	protected static final String NUMBER = "number";
	protected static final String TASKSUBMITOPERATION = "validateOperation";// （hidden）提交操作分类：提交、同意、不同意、处理等

	protected static final String AUDITTYPE = "auditType";// （hidden）审批类型（接收参数处理）审批处理，查看审批记录，查看流程示意图

	/**
	 * Callback id for the task-not-found confirm box; confirmCallBack closes the page when it
	 * receives this id.
	 */
	protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";// 关闭
	protected static final String CALLBACK_CLOSEHANDLEPAGE = "closeHandlePageCallBack";// 关闭
	/**
	 * Stays null until getTaskDataInfo runs; loadBillPage, the init methods and the cache builder
	 * all dereference it.
	 */
	protected AgentTaskHandleContext agentTaskHandleContext = null;

	@Override
	public void registerListener(EventObject e) {
		// Only item clicks on the toolbar are routed to itemClick.
		this.addItemClickListeners(new String[] { AP_TOOLBAR });
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// This form always opens as the PC variant; setPreOpenForm takes the flag so that another
		// caller can pass false.
		setPreOpenForm(e, Boolean.TRUE);
	}

	public void setPreOpenForm(PreOpenFormEventArgs args, Boolean isPCShow) {
		FormShowParameter parameter = (FormShowParameter) args.getSource();
		Map<String, Object> customParams = parameter.getCustomParams();
		// Marks the page as a business task page before it opens.
		customParams.put("bizTask", true);
		// 获取待办、已办由于审核还是审批处理，审核人或审批处理人打开任务进行审核或者审批处理的页面命名
		ILocaleString captain = this.getCaptainForInitial(customParams, isPCShow);
		// The base class builds the caption from the custom params; if its localized text is
		// empty, the caption that was passed in stays unchanged.
		if (captain != null && !WfUtils.isEmpty(captain.getLocaleValue())) {
			parameter.setCaption(captain.getLocaleValue());
		}

		// When the caller gives no app id, the page defaults to the "wf" app.
		if (parameter.getAppId() == null) {
			parameter.setAppId("wf");
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// True means the task was missing and the confirm box is already showing, so the rest
			// of the setup is skipped because there is no task to work with.
			boolean disContinue = getTaskDataInfo();
			if (disContinue) {
				return;
			}
			// 表单加载之前处理业务数据加载情况（隐藏业务容器）
			this.initApprovaPageControl();

			// 加载业务数据的方法
			this.loadBizBillPage();

			// 加载附加业务插件
			this.initBizExtraPlugins();


			// Records when the message was read: the task id comes from "taskId", or else from
			// "tId", and may be a Long or a numeric String (so "123" becomes 123L). If neither key
			// is present the id stays 0, and if the custom params are empty nothing is recorded.
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			if (!customParams.isEmpty()) {
				Long taskId = 0L;
				if (!WfUtils.isNullObject(customParams.get("taskId"))) {
					taskId = customParams.get("taskId") instanceof Long ? (Long) customParams.get("taskId") : Long.parseLong((String) customParams.get("taskId"));
				} else if (!WfUtils.isNullObject(customParams.get("tId"))) {
					taskId = customParams.get("tId") instanceof Long ? (Long) customParams.get("tId") : Long.parseLong((String) customParams.get("tId"));
				}

				Object apptype = ApprovalPluginUtil.getApptype(customParams.get("apptype"));
				// 记录消息阅读时间
				ApprovalPluginUtil.callRecordReadTime(taskId, customParams.get("msgId"), apptype);
			}
		} catch (Exception e1) {
			// Any failure above ends up here: the message gets a localized prefix and is shown as
			// a tip, and the page stays open without the later steps.
			StringBuilder errorMessage = (new StringBuilder())
					.append(ResManager.loadKDString("初始化失败，原因：", "TaskHandlePagePlugin_0", "bos-wf-formplugin",
							new Object[0]));
			errorMessage.append(e1.getMessage());
			logger.info(WfUtils.getExceptionStacktrace(e1));
			this.getView().showTipNotification(errorMessage.toString());// 界面提示
		}
	}

	@Override
	public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
	}

	// 加载附加业务插件，各单据类型使用，在afterCreateNewData方法中调用
	public void initBizExtraPlugins() {
		// Uses the same test as loadBizBillPage and initApprovaPageControl: the task type comes
		// from the context, or from the "type" param when empty, and a task counts as handled if
		// its type is "handled" or the user fails the wf_participant check. Changing one copy
		// without the others would let the toolbar, the bill mode and the fired event disagree.
		String taskType = agentTaskHandleContext.getType();
		if (WfUtils.isEmpty(taskType)) {
			taskType = (String) getView().getFormShowParameter().getCustomParam("type");
		}
		if ("handled".equals(taskType) || !this.canDoOperation("wf_participant", false)) {// 已处理
			initBizExtraPluginsForHandled();
		} else {// 待办
			initBizExtraPluginsForToHandle();
		}
	}

	// 加载附加业务插件，各单据类型使用，在initBizExtraPlugins方法中调用
	public void initBizExtraPluginsForToHandle() {
		// Carries the view and the task context, under its own key and event name, to every plugin
		// registered in the view's plugin proxy; this class's own handler for the event is empty.
		AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(this.getView(),
				"keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null, agentTaskHandleContext,
				null, null);
		FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
	}

	// 加载附加业务插件，各单据类型使用，在initBizExtraPlugins方法中调用
	public void initBizExtraPluginsForHandled() {
		// Handled counterpart of the to-handle event, with a different key and name so listeners
		// can tell the two cases apart.
		AfterCreatNewDataForHandledCustomEvent args = new AfterCreatNewDataForHandledCustomEvent(this.getView(),
				"keyForHandledAfterCreatNewData", "afterCreatNewDataForHandledCustomEvent", null,
				agentTaskHandleContext, null);
		FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
	}

	public void loadBizBillPage() {
		String taskType = agentTaskHandleContext.getType();
		if (WfUtils.isEmpty(taskType)) {
			taskType = (String) getView().getFormShowParameter().getCustomParam("type");
		}
		if ("handled".equals(taskType) || !this.canDoOperation("wf_participant", false)) {// 已办
			this.loadHandledPage();
		} else {// 待办
			this.loadTohandlePage();
		}

	}

	public void loadHandledPage() {
		// Handled tasks put the whole view into VIEW status before the bill is embedded.
		getView().setStatus(OperationStatus.VIEW);
		// 加载单据页面
		this.loadBillPage();
	}

	public void loadTohandlePage() {
		// 加载单据页面
		this.loadBillPage();
	}

	/**
	 * 获取跨系统处理提供外部链接
	 */
	private String getHeterosystemDealTaskUrl(TaskInfo taskInfo) {
		// 处理外部系统待办，跳转到外部系统
		return TaskModelExternalService.create().getFormServiceLink(taskInfo, true);
	}

	/**
	 * 加载单据页面
	 */
	private void loadBillPage() {
		try {
			TaskInfo taskInfo = agentTaskHandleContext.getTask();
			// 第三方系统代办，处理单据加载
			if (TaskModelUtils.isOuterSystemTask(taskInfo)) {
				String heterosystemUrl = getHeterosystemDealTaskUrl(taskInfo);
				if (WfUtils.isNotEmpty(heterosystemUrl)) {
					getView().setVisible(Boolean.TRUE, new String[] { FRAME_BILLSHOWPAGE });
					IFrame iframe = (IFrame) getView().getControl(FRAME_BILLSHOWPAGE);
					iframe.setSrc(heterosystemUrl);
				} else {
					getView().setVisible(Boolean.TRUE, new String[] { LAB_NOBILLPAGE });
				}
				return;
			}
			// 处理单据，常规流程任务处理
			Boolean isBillExist = agentTaskHandleContext == null ? Boolean.FALSE
					: agentTaskHandleContext.getBillExist();
			// Filled by putTaskDataIntoPageCache, where a non-empty form key from the context
			// replaces the task's own form key.
			String formkey = (String) getPageCache().get("formKey");
			Boolean isPCShow = (Boolean) agentTaskHandleContext.getPcShow();
			// The bill is embedded only if the context says it exists, formKey is non-empty and a
			// form with that id exists; for entity types that are not bill types, the panel is
			// shown but nothing is opened in it.
			if (isBillExist && WfUtils.isNotEmpty(formkey) && ApprovalPluginUtil.isExistForFormId(formkey)) {
				getView().setVisible(Boolean.TRUE, new String[] { PANEL_BILLSHOWPAGE });
				String entitynumber = taskInfo.getEntityNumber();
				String businesskey = taskInfo.getBusinessKey();
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitynumber);
				if (entityType instanceof BillEntityType) {
					FormShowParameter formShowParameter = this.getBillShowParameter(isPCShow, businesskey, formkey,
							entitynumber);
					this.showForm(formShowParameter);
				}
			} else if (isPCShow) {// 单据存在时，显示单据，不显示，无单据时判断pc还是移动端，PC显示无单据节点，移动端不显示内容
				getView().setVisible(Boolean.TRUE, new String[] { LAB_NOBILLPAGE });
			}
		} catch (Exception e) {
			StringBuilder errorMessage = (new StringBuilder())
					.append(ResManager.loadKDString("初始化业务单据失败，原因：", "TaskHandlePagePlugin_1", "bos-wf-formplugin",
							new Object[0]));
			errorMessage.append(e.getMessage());
			logger.info(WfUtils.getExceptionStacktrace(e));
			this.getView().showTipNotification(errorMessage.toString());// 界面提示
		}

	}

	public BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formkey,
			String entitynumber) {
		BillShowParameter billShowParameter = null;
		QFilter[] filters = { new QFilter("number", "=", entitynumber) };
		// Reads the form model type from the form metadata whose number equals the entity number;
		// this picks the parameter class below.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype", filters);
		String modelType = dynamicObject.getString("modeltype");
		//isPCShow 在审批中心也是判断是否是电脑端的

		// 根据不同类型的单据，创建单据信息
		FormShowParameter parameter;//bos的 FormShowParameter  扩展出BillShowParameter 又扩展出 MobileBillShowParameter
		// Four cases: PC or mobile, each with BaseFormModel or any other model. For example,
		// isPCShow false with "BaseFormModel" gives a MobileBaseShowParameter.
		if (isPCShow) {
			// 判断不同的model，显示界面不同
			if ("BaseFormModel".equals(modelType)) {
				parameter = new BaseShowParameter();
			} else {
				parameter = new BillShowParameter();
			}
		} else {
			if ("BaseFormModel".equals(modelType)) {
				parameter = new MobileBaseShowParameter();
			} else {
				parameter = new MobileBillShowParameter();
			}
		}
		// 判断自定义参数是否存在
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

		// Only the value "view" changes anything here, opening the bill read-only; other
		// billStatus values leave the defaults.
		if (customParams.containsKey("billStatus")) {
			String billStatus = (String) customParams.get("billStatus");
			if ("view".equals(billStatus)) { // 打开查看状态
				((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
				((BillShowParameter) parameter).setStatus(OperationStatus.VIEW);
			}
		}

		// 设置单据标识
		if (WfUtils.isNotEmpty(businesskey)) {
			((BillShowParameter) parameter).setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
		}
		// 设置单据类型
		((BillShowParameter) parameter).setFormId(formkey);

		((BillShowParameter) parameter).getCustomParams().put("ServiceAppId", WfUtils.getAppIdForEntity(entitynumber));

		// 设置页面id
		String billPageId = ApprovalPluginUtil.getBillPageId();
		((BillShowParameter) parameter).setPageId(billPageId);

		// 设置显示位置容器
		((BillShowParameter) parameter).getOpenStyle().setTargetKey(PANEL_BILLSHOWPAGE);
		// 设置显示样式
		((BillShowParameter) parameter).getOpenStyle().setShowType(ShowType.InContainer);
		// 在打开单据时将父单据的自定义参数传入
		((BillShowParameter) parameter).getCustomParams().putAll(customParams);
		// 设置父单据标识
		((BillShowParameter) parameter).setCustomParam("formKey", formkey);
		((BillShowParameter) parameter).setCustomParam("businesskey", businesskey);
		// 以只读方式打开
		((BillShowParameter) parameter).setCustomParam("onlyView",
				agentTaskHandleContext.getBillView() || agentTaskHandleContext.isFromHistory());
		// 区分界面类型
		((BillShowParameter) parameter).setCustomParam("pcShow", isPCShow);

		// 业务插件中可获取参数
		((BillShowParameter) parameter).setCustomParam("taskId", (Object) agentTaskHandleContext.getTaskId());

		// The page id given to the embedded bill is also kept in this page's cache, which ties the
		// two pages together.
		getPageCache().put("billPageId", billPageId);


		// 设置事件监听
		((BillShowParameter) parameter).setCloseCallBack(new CloseCallBack(this, CALLBACK_CLOSEHANDLEPAGE));
		return (BillShowParameter) parameter;
	}

	public void initApprovaPageControl() {
		String taskType = agentTaskHandleContext.getType();
		// Falls back to the "type" parameter when the context type is empty.
		if (WfUtils.isEmpty(taskType)) {
			taskType = (String) getView().getFormShowParameter().getCustomParam("type");
		}
		// Hiding the toolbar keeps approval buttons away from handled tasks and from users who
		// fail the participant check.
		if ("handled".equals(taskType) || !this.canDoOperation("wf_participant", false)) {// 已处理
			getView().setVisible(Boolean.FALSE, new String[] { AP_TOOLBAR });
		}
	}



	// 获取任务
	private boolean getTaskDataInfo() {
		boolean disContinue = Boolean.FALSE;
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The base class turns the custom params into a handle parameter and resolves the task
		// context from it; the context is stored in the field for all later steps.
		TashHandleParam param = super.getTaskHandleParam(customParams);
		agentTaskHandleContext = super.getTaskInfo(param);
		boolean isTaskExist = agentTaskHandleContext.getTaskExist();
		TaskInfo taskInfo = agentTaskHandleContext.getTask();
		// A task that does not exist, or a null task, gets a confirm box that gives the reason,
		// and the toolbar is hidden so nothing can be submitted.
		if (!isTaskExist || taskInfo == null) {
			getView().showConfirm(
					ApprovalPluginUtil.getTaskNotExistInfo(agentTaskHandleContext.getTaskNotExistReason()),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_WITHDRAW));
			getView().setVisible(Boolean.FALSE, new String[] { AP_TOOLBAR });
			disContinue = Boolean.TRUE;
			return disContinue;
		} else {
			getFlowElement(taskInfo.getTaskDefinitionKey());
			this.setPageCacheForTaskData(customParams, taskInfo);// 缓存到本地
		}
		return disContinue;
	}

	// 收回弹出窗确认方法
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The chosen button is not checked, so both OK and Cancel on the task-not-found box close
		// the page.
		if (callBackId != null && CALLBACK_WITHDRAW.equals(callBackId)) {
			super.showClosePage(null);
		}
	}

	private FlowElement getFlowElement(String taskDefinitionKey) {
		return null;
	}

	public void setPageCacheForTaskData(Map<String, Object> customParams, TaskInfo taskInfo) {
		Map<String, String> taskDataMap = this.putTaskDataIntoPageCache(taskInfo);
		// All task fields go into the page cache in a single put.
		getPageCache().put(taskDataMap);
	}

	private Map<String, String> putTaskDataIntoPageCache(TaskInfo taskInfo) {
		// Every value is a String; values can be null where a task getter returns null, such as
		// category or bill number.
		Map<String, String> taskDataMap = new HashMap<String, String>(25);
		taskDataMap.put("taskId", String.valueOf(taskInfo.getId()));
		taskDataMap.put(TASKCATEGORY, taskInfo.getCategory());
		taskDataMap.put("entityNumber", taskInfo.getEntityNumber());
		taskDataMap.put("businesskey", taskInfo.getBusinessKey());
		taskDataMap.put("BILLNO", taskInfo.getBillNo());
		taskDataMap.put("taskDefinitionKey", taskInfo.getTaskDefinitionKey());
		// Set from the task first, then replaced below when the context has a non-empty form key.
		taskDataMap.put("formKey", taskInfo.getFormKey());
		taskDataMap.put("billView", agentTaskHandleContext.getBillView().toString());
		// The base class supplies the decision options, which are stored as a JSON string.
		List<DecisionOption> decisionOptionList = this.getDecisionOptions(null);
		taskDataMap.put("decisionOptionList", SerializationUtils.toJsonString(decisionOptionList));
		taskDataMap.put("is_taskcoordinate", String.valueOf(agentTaskHandleContext.getTaskCoordinate()));
		taskDataMap.put(ISBILLEXIST, String.valueOf(agentTaskHandleContext.getBillExist()));
		taskDataMap.put("subject", WfUtils.isNotEmpty(taskInfo.getSubject().getLocaleValue())
				? taskInfo.getSubject().getLocaleValue() : "");
		taskDataMap.put(TASKSUBMITOPERATION,
				WfUtils.isNotEmpty(taskInfo.getValidateOperation()) ? taskInfo.getValidateOperation() : "");

		taskDataMap.put("SUSPENSIONSTATE", taskInfo.getSuspensionState());

		// Only historic tasks carry an assignee id, and it is cached only when non-empty.
		if (taskInfo instanceof HistoricTaskInstanceEntity) {
			Long assigneeId = ((HistoricTaskInstanceEntity) taskInfo).getAssigneeId();
			if (WfUtils.isNotEmpty(assigneeId)) {
				taskDataMap.put(ASSIGNEE, assigneeId.toString());
			}
		}
		if (WfUtils.isNotEmpty(agentTaskHandleContext.getFormKey())) {
			taskDataMap.put("formKey", agentTaskHandleContext.getFormKey());
		}
		if (WfUtils.isNotEmpty(agentTaskHandleContext.getMobileFormKey())) {
			taskDataMap.put("mobileFormKey", agentTaskHandleContext.getMobileFormKey());
		}
		// 是否为PC端
		Boolean isPCShow = agentTaskHandleContext.getPcShow();
		taskDataMap.put(ISPCSHOW, isPCShow.toString());
		taskDataMap.put(FROMHISTORY, String.valueOf(agentTaskHandleContext.isFromHistory()));
		taskDataMap.put(TASKTYPE, agentTaskHandleContext.getType());
		taskDataMap.put("onlyView", String.valueOf(agentTaskHandleContext.getOnlyView()));

		// Stays empty unless the task is a runtime or historic entity implementation, each of
		// which has its own source getter.
		String taskSource = "";
		if (taskInfo instanceof TaskEntityImpl) {
			taskSource = ((TaskEntity) taskInfo).getSource();
		} else if (taskInfo instanceof HistoricTaskInstanceEntityImpl) {
			taskSource = ((HistoricTaskInstanceEntity) taskInfo).getSource();
		}
		taskDataMap.put("taskSource", taskSource);
		return taskDataMap;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		if (this.getView() instanceof ListView) {
			ListView listView = (ListView) this.getView();
			listView.getSelectedRows();
		}
		// No toolbar key has a case here, so every click reaches default and does nothing in this
		// class.
		switch (evt.getItemKey()) {
		default:
			break;
		}

	}

	@Override
	public String getApprovalPageId() {
		return null;
	}

	@Override
	public String getBillPageId() {
		return null;
	}

	@Override
	public boolean isPCShow() {
		// This plugin always reports itself as the PC variant.
		return true;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The base handling runs first; after that, the close of the embedded bill closes this
		// page with an empty argument.
		super.closedCallBack(e);

		// 根据返回的ActionId，区分调用出处
		switch (e.getActionId()) {
			case CALLBACK_CLOSEHANDLEPAGE:
				super.showClosePage("");
				break;
			default:
				break;
		}
	}
}
