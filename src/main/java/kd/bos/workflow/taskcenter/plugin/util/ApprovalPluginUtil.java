/*
 * Static helpers that workflow approval form plugins on PC and mobile call to open, route and
 * close pages after an approval, withdraw tasks, hide buttons on an embedded bill view, drop
 * duplicate users when approvers are added, run the electronic sign and verify steps, raise the
 * sensitive-field-change prompt, bind extra plugins before an approval form is shown, and turn a
 * bill operation's result into either continue or a thrown error. Most methods share state through
 * the view's page cache. isSignCallBackSucess writes "sign", "signTextsStr" and "clearTextStr",
 * which saveSignOperate reads later. doSignOperate writes "clearPin", which isSignOperateSucess
 * reads. setCloseSensitiveFieldPageData writes the flag that stops senstiveFieldChangeShowForm
 * from prompting twice.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import static kd.bos.workflow.engine.WfUtils.isEmpty;
import static kd.bos.workflow.engine.WfUtils.isEmptyForMap;
import static kd.bos.workflow.engine.WfUtils.isEmptyString;
import static kd.bos.workflow.engine.WfUtils.isNotEmpty;
import static kd.bos.workflow.engine.WfUtils.isNotEmptyForMap;
import static kd.bos.workflow.engine.WfUtils.isNotEmptyString;
import static kd.bos.workflow.engine.WfUtils.isNullObject;
import static kd.bos.workflow.engine.WfUtils.normalizeId;
import static kd.bos.workflow.engine.impl.util.BpmnModelUtil.instanceofAuditTask;
import static kd.bos.workflow.engine.impl.util.BpmnModelUtil.instanceofUserTaskOnly;
import static kd.bos.workflow.util.WfCommonUtil.getValueFromMapJson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.nodetemplatelibrary.util.NodeTemplateLibraryUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.validate.AddPersonFiltersCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.IApprovalSubPlugin;
import kd.bos.workflow.taskcenter.plugin.validate.RequiredValidator;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * ApprovalPlugin Util.
 */
public class ApprovalPluginUtil {

	/**
	 * Shared logger; the sign, plugin-binding and operation-result paths report caught exceptions
	 * here instead of rethrowing them.
	 */
	private static Log logger = LogFactory.getLog(ApprovalPluginUtil.class);

	/**
	 * Form id of the mobile to-do list. showProcessAssistantPage opens it, and getTerminalWay
	 * compares the "mobileMobFlag" custom param against it, ignoring case.
	 */
	private static final String WF_MOBILELIST_MOB = "wf_mobilelist_mob";
	/**
	 * Custom-param key; showAfterClosePage treats any non-null value under it as a mobile launch.
	 */
	public static final String DEVICE = "device";
	/**
	 * Custom-param key whose value is parsed as a boolean string; together with apptype it decides
	 * where the mobile close branch goes.
	 */
	public static final String FROMYZJ = "fromyzj";
	/**
	 * Key in the map returned to the parent PC page; its value is "search" or "refresh".
	 */
	private static final String OPERATION = "operation";

	public static final String MUSTINPUTFORAPPROVALMSG = "mustInputForApprovalMsg";

	public static final String AUDITTYPE_BILLSAVE = "audittype_billsave";
	public static final String TASKENTITY = "taskEntity";
	/**
	 * Page-cache key; jumpToRightPageForApproval only keeps an audit task on an audit form when
	 * this key holds "true".
	 */
	public static final String ONLYVIEW = "onlyView";
	public static final String TYPE = "TYPE";
	public static final String BILLSUMMARY = "billSummary";

	// 添加审批人回填返回数据属性
	public static final String RETURN_DATA_USERID = "returnDataUserId";
	/**
	 * Both user keys hold comma-separated lists, and getNotRepeatDataForUser pairs ids and names
	 * by position in those lists.
	 */
	public static final String RETURN_DATA_USERNAME = "returnDataUserName";
	public static final String AVATAR = "avatar";
	/**
	 * Result key for the duplicate-user message; getNotRepeatDataForUser puts null under it when
	 * no duplicate was found.
	 */
	public static final String ERRORTIPS = "errorTips";

	/**
	 * Serves both as a page-cache key and as the close-callback id of the sensitive-field prompt.
	 * A cached "true" makes senstiveFieldChangeShowForm return without prompting again.
	 */
	private static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";

	/**
	 * Key looked up in the cached task control by SignServiceUtil.isControlSetting to switch on
	 * signature verification; needDoSignOperate also compares its type argument with it.
	 */
	public static final String DATASIGNEDVERIFY = "dataSignedVerify";
	/**
	 * Key looked up in the cached task control to switch on adding a signature.
	 */
	public static final String DATASIGNEDADD = "dataSignedAdd";
	
	public static final String KEY_DELETASKRECALL = "deleTaskRecall";
	public static final String KEY_DELETASKRECALLTRANSFER = "deleTaskRecallTransfer";
	public static final String KEY_TRANDELETASKRECALL = "tranDeleTaskRecall";
	public static final String KEY_COODELETASKRECALL = "cooDeleTaskRecall";
	public static final String KEY_ADDSIGNDELETASKRECALL = "addsignDeleTaskRecall";
	public static final String KEY_SUBMITDELETASKRECALL = "submitDeleTaskRecall";
	/**
	 * Custom-param key that carries the node category into
	 * addExtraNodeTplApprovalPluginsBeforeShowForm.
	 */
	public static final String CATEGORY ="category";
	public static final String PROCESSINSTANCEID = "processInstanceId";
	public static final String PROCESSDEFINITIONID = "processDefinitionId";
	public static final String TASKDEFINITIONKEY = "taskdefinitionkey";
    /**
     * Split on the underscore and keep the first part, so the constant is "creditcontrol". It is
     * the boolean key looked up in the task control's "extras" map before the config-center
     * plugins are bound.
     */
    private static final String CREDIT_CONTROL = "creditcontrol_ssc".split("_")[0];
	/**
	 * 加签或转交时，获取已选中的人员，在页面上显示出来
	 * 
	 * @param nodeNames
	 * @return
	 */
	public static StringBuilder getAssignNodeNames(String nodeNames) {
		// Parses the JSON object into a map and joins its values with a full-width comma. For
		// example, {"a":"X","b":"Y"} gives "X，Y". A blank input returns an empty builder without
		// parsing.
		StringBuilder nodeNameBuilder = new StringBuilder();
		if (StringUtils.isNotBlank(nodeNames)) {
			@SuppressWarnings("unchecked")
			Map<String, String> nextNodeObject = (Map<String, String>) SerializationUtils.fromJsonString(nodeNames,
					Map.class);

			for (Entry<String, String> entry : nextNodeObject.entrySet()) {
				String nodeName = entry.getValue();
				nodeNameBuilder.append(nodeName);
				nodeNameBuilder.append('，');
			}
			// Removes the trailing separator. The length guard covers an empty JSON object, where
			// nothing was appended.
			if (nodeNameBuilder.length() > 0) {
				nodeNameBuilder.deleteCharAt(nodeNameBuilder.length() - 1);
			}
		}
		return nodeNameBuilder;
	}

	/**
	 * show form.
	 *
	 * @param showType
	 *            showType
	 * @param formId
	 *            formId
	 * @param customParam
	 *            customParam
	 * @param captain
	 *            captain
	 * @param pluginName
	 *            pluginName
	 * @param callBackId
	 *            callBackId
	 * @param formView
	 *            formView
	 */
	public static void showMobileFormByClickEvent(ShowType showType, String formId, Map<String, Object> customParam,
			String captain, String pluginName, String callBackId, IFormView formView) {
		// Each optional argument is applied only when it is non-null. pluginName matters only when
		// callBackId is given, because it goes into the close callback together with it.
		MobileFormShowParameter para_base = new MobileFormShowParameter();
		para_base.getOpenStyle().setShowType(showType);
		para_base.setFormId(formId);
		if (null != customParam) {
			para_base.setCustomParams(customParam);
		}

		if (null != captain) {
			para_base.setCaption(captain);
		}

		if (null != callBackId) {
			para_base.setCloseCallBack(new CloseCallBack(pluginName, callBackId));
		}

		formView.showForm(para_base);
	}

	/**
	 * show the page after the approval page is closed.
	 *
	 * @param formView
	 *            formView
	 */
	public static void showAfterClosePage(IFormView formView) {

		// Routing order: closeType "closeWin" closes the browser window first. Otherwise a
		// "device" param means mobile, and the remaining case is PC, which tells the parent to
		// refresh or search and closes the form. customParams must not be null, because it is read
		// directly after the log line.
		Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
		logger.info("ApprovalPluginUtil.showAfterClosePage begin and customParams:"+customParams);
		//转审批结果页关闭，则执行关闭操作
		if(isExpectValueFromParams(customParams,"closeType","closeWin")){
			closeExploreWindow(formView);
			return;
		}
		Object device = customParams.get(DEVICE);
		if (null != device) {
			Object fromyzj = customParams.get(FROMYZJ);
			// && binds tighter than ||, so the branch runs when fromyzj parses as true or when
			// apptype is "yunzhijiaup", whatever fromyzj holds.
			if (isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString())
					|| "yunzhijiaup".equals(customParams.get("apptype"))) {
				// 来源于云之家的任务审批后，去向判断：是否已配置返回代办任务页， 待办任务页面来源 是否是手机端打开之办公
				if (WfConfigurationUtil.getReturnToYjzTodo()
						&& "phone".equals((String) customParams.get("source"))) {
					closeExploreWindow(formView);
				} else {
					showProcessAssistantPage(formView);
				}

			} else {
				// 来源于CBO手机端，审批操作结束后，关闭窗口
				closeExploreWindow(formView);
			}

		} else {
			// 来源于PC端，审批操作结束后，关闭页面
			Map<String, Object> map = new HashMap<>();
			// A non-empty searchmap makes the parent search again with the same criteria; a
			// missing or empty one just asks for a refresh.
			Object searchMap = customParams.get("searchmap");
			if (searchMap instanceof Map && !((Map<?, ?>) searchMap).isEmpty()) {
				map.put(OPERATION, "search");
				map.put("data", searchMap);
			} else {
				map.put(OPERATION, "refresh");
			}
			formView.returnDataToParent(map);
			// Adjusts the approvalScene flag before closing: an empty value becomes "true",
			// "false" is removed, and any other value is left unchanged.
			final String approvalScene = formView.getPageCache().get("approvalScene");
			// 无操作->执行审批
			if(WfUtils.isEmpty(approvalScene)){
				formView.getPageCache().put("approvalScene", "true");
			} else if("false".equals(approvalScene)){
				formView.getPageCache().remove("approvalScene");
			}
			formView.close();
		}
	}

	/**
	 * Does not close anything on the server; it queues a "closeExploreWindow" client action
	 * carrying this page's id, and the client closes the window.
	 */
	public static void closeExploreWindow(IFormView formView) {
		logger.debug("ApprovalPluginUtil.closeExploreWindow pageid:" + formView.getPageId());
		Map<String, Object> arg = new HashMap<>();
		arg.put("pageId", formView.getPageId());
		((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction("closeExploreWindow", arg);
	}

	/**
	 * 代理审批成功提示
	 * 
	 * @param successInfo
	 * @param successDetailInfo
	 * @param formView
	 */
	public static void showApprovalMobSuccessPage(String successInfo, String successDetailInfo, IFormView formView) {
		// Shows the notification, then sleeps the handling thread for one second before closing
		// the view. An interrupt is only logged, and close still runs.
		formView.showSuccessNotification(getSuccessTips(successInfo, successDetailInfo));
		try {
			Thread.currentThread();
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		formView.close();
	}

	/**
	 * 代理审批成功提示
	 * 
	 * @param successInf
	 * @param formView
	 */
	public static void showApprovalMobSuccessPage(String successInf, IFormView formView) {
		// Same flow as the two-argument overload, but the text is shown as given, without the
		// success-tip formatting.
		formView.showSuccessNotification(successInf);
		try {
			Thread.currentThread();
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		formView.close();
	}

	/**
	 * get approval success tips.
	 *
	 * @param successInfo
	 * @param successDetailInfo
	 */
	public static String getSuccessTips(String successInfo, String successDetailInfo) {
		// With the default template "%1$s成功%2$s", ("审批", "") gives "审批成功。" and ("审批", "已通过") gives
		// "审批成功：已通过".
		return String.format(ResManager.loadKDString("%1$s成功%2$s", "ApprovalPluginUtil_3",
				"bos-wf-formplugin", new Object[] {}), successInfo,
				isEmptyString(successDetailInfo) ? "。" : "：" + successDetailInfo);
	}

	/**
	 * show process assistant page for yjz.
	 *
	 * @param formView
	 *            formView
	 */
	public static void showProcessAssistantPage(IFormView formView) {

		// Replaces the mobile home page with the to-do list and retitles it through a client
		// command. A non-empty searchmap from the current form is passed on, so the list opens
		// with the same filter.
		MobileFormShowParameter para_base = new MobileFormShowParameter();
		para_base.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
		para_base.setFormId(WF_MOBILELIST_MOB);
		formView.executeClientCommand("setCaption", new Object[] { ResManager.loadKDString("待办任务",
				"ApprovalPluginUtil_11", "bos-wf-formplugin", new Object[] {}) });
		Object searchMap = formView.getFormShowParameter().getCustomParam("searchmap");
		if (searchMap instanceof Map && !((Map<?, ?>) searchMap).isEmpty()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> sp = (Map<String, Object>) searchMap;
			para_base.setCustomParam("searchmap", sp);
		}
		formView.showForm(para_base);
	}

	/**
	 * show withdraw function.
	 *
	 * @param type
	 * @param taskId
	 * @param executionId
	 * @param formView
	 */
	public static String showWithdrawFunc(String type, Long taskId, Long executionId, IFormView formView) {
		// "handled" withdraws by taskId and "toApply" by executionId. Any other type makes no
		// service call and returns null. A KDException is shown as a three-second tip and yields
		// null; other exceptions propagate.
		String tips = null;

		try {
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			logger.debug("showWithdrawFunc type:" + type + ";taskId:" + taskId + ";executionId:" + executionId);
			// handled list withdraw
			if ("handled".equals(type)) {
				tips = doWithdrawForHandled(wfService, taskId, formView);
			} else if ("toApply".equals(type)) {
				tips = doWithdrawForToApply(wfService, executionId, formView);
			}

		} catch (KDException e) {
			formView.showTipNotification(e.getMessage(), 3000);
			return null;
		}
		return tips;
	}

	private static String doWithdrawForToApply(WorkflowService wfService, Long executionId, IFormView formView) {
		// The null task id makes the service withdraw the whole process run identified by
		// executionId.
		wfService.getTaskService().withdrawTask(null, executionId);
		return ResManager.loadKDString("流程撤销成功。", "ApprovalPluginUtil_6",
				"bos-wf-formplugin", new Object[] {});
	}

	private static String doWithdrawForHandled(WorkflowService wfService, Long taskId, IFormView formView) {
		TaskService taskService = wfService.getTaskService();
		// Withdraws the single handled task; the execution id is passed as null.
		taskService.withdrawTask(taskId, null);
		return ResManager.loadKDString("任务已成功撤回。", "ApprovalPluginUtil_12",
				"bos-wf-formplugin", new Object[] {});
	}

	/**
	 * Hides every default toolbar, button and menu item, including those inside card entries.
	 */
	public static void hideBillControls(BillView billView) {
		hideFormControls(billView);
	}
	
	public static void hideFormControls(FormView formView) {
		hideFormControls(formView, false);
	}
	
	/**
	 * When isOnleHideEntryBtn is true, only the buttons inside card entries are hidden.
	 */
	public static void hideBillControls(BillView billView, boolean isOnleHideEntryBtn) {
		hideFormControls(billView, isOnleHideEntryBtn);
	}
	
	/**
	 * Hide button controls.
	 *
	 */
	public static void hideFormControls(FormView billView, boolean isOnleHideEntryBtn) {
		// Walks the root control tree once, collecting plain buttons and card-entry buttons
		// separately. Plain ones are hidden by key unless isOnleHideEntryBtn is set. Card-entry
		// ones are hidden on every row and as columns. A root with no items returns early.
		List<Control> items = billView.getRootControl().getItems();
		if (0 == items.size()) {
			return;
		}

		List<Control> controlsForBtn = new ArrayList<>();
		List<Control> controlsForCardEntryBtn = new ArrayList<>();
		getAllDefaultHideControlsByView(items, controlsForBtn, controlsForCardEntryBtn, Boolean.FALSE, null);

		if (0 != controlsForBtn.size() && !isOnleHideEntryBtn) {
			for (Control c : controlsForBtn) {
				setHideControl(billView, c.getKey());
			}
		}

		if (0 != controlsForCardEntryBtn.size()) {

			String[] controlKeys;
			for (Control c : controlsForCardEntryBtn) {
				// Card-entry keys were rewritten to "entryKey.controlKey" during collection, so
				// part 0 names the card entry and part 1 names the control.
				controlKeys = c.getKey().split("\\.");
				setControlVisibleForCardEntry(billView, controlKeys[0], false, controlKeys[1]);
			}
		}
	}

	private static void setHideControl(FormView billView, String key) {
		billView.setVisible(false, key);
	}

	/**
	 * disabled control for card entry.
	 *
	 * @param view
	 * @param entryKey
	 * @param isVisible
	 * @param ctlKeys
	 */
	public static void setControlVisibleForCardEntry(IFormView view, String entryKey, boolean isVisible,
			String... ctlKeys) {
		// Returns silently when no control has that key. Otherwise it sets the child visibility
		// row by row for the current rows, then sets view-level visibility for the same keys so
		// rows added later follow it.
		CardEntry cardEntry = (CardEntry) view.getControl(entryKey);
		if (null == cardEntry) {
			return;
		}

		int rowCount = view.getModel().getEntryRowCount(cardEntry.getEntryKey());
		if (0 != rowCount) {
			for (int i = 0; i < rowCount; i++) {
				cardEntry.setChildVisible(isVisible, i, ctlKeys);
			}
		}
		view.setVisible(isVisible, ctlKeys);
	}

	/**
	 * the control need hide.
	 * @param item
	 * @return
	 */
	private static boolean defaultHide(Control item) {
		// Uses exact class equality, so subclasses of Toolbar, Button or MenuItem are not matched
		// here.
		Class<?> clazz = item.getClass();

		return Toolbar.class.equals(clazz) || Button.class.equals(clazz) || MenuItem.class.equals(clazz);

	}

	/**
	 * get hide controls for bill view.
	 *
	 * @param items
	 * @param controlsForBtn
	 * @param controlsForCardEntryBtn
	 * @param isFromCardEntry
	 * @param entryKeyForCardEntry
	 */
	private static void getAllDefaultHideControlsByView(List<Control> items, List<Control> controlsForBtn,
			List<Control> controlsForCardEntryBtn, Boolean isFromCardEntry, String entryKeyForCardEntry) {
		// Recursive walk. A Toolbar (or subclass) is tested as a whole and its children are never
		// visited. Empty containers are tested themselves. Other containers are descended into.
		// The first CardEntry on a path fixes the entry key for everything below it; a nested
		// CardEntry keeps the outer key because entryKeyForCardEntry is already set.
		Container container = null;
		List<Control> controlItems = null;
		for (Control control : items) {
			if (Container.class.isAssignableFrom(control.getClass())) {
				if (Toolbar.class.isInstance(control)) {
					setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry,
							controlsForCardEntryBtn, controlsForBtn);
					continue;
				}
				container = (Container) control;
				controlItems = container.getItems();
				if (0 == controlItems.size()) {
					setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry,
							controlsForCardEntryBtn, controlsForBtn);
				} else {
					Boolean childFromCardEntry = isFromCardEntry;
					String childEntryKey = entryKeyForCardEntry;
					if (CardEntry.class.isInstance(control)) {
						if (WfUtils.isEmpty(entryKeyForCardEntry)) {

							childFromCardEntry = Boolean.TRUE;

							childEntryKey = control.getKey();
						}
					}
					getAllDefaultHideControlsByView(controlItems, controlsForBtn, controlsForCardEntryBtn,
							childFromCardEntry, childEntryKey);
				}
			} else {
				setAllDefaultHideControlsByView(isFromCardEntry, control, entryKeyForCardEntry, controlsForCardEntryBtn,
						controlsForBtn);
			}
		}
	}

	/**
	 * set all default hide controls.
	 *
	 * @param isFromCardEntry
	 * @param control
	 * @param entryKeyForCardEntry
	 * @param controlsForCardEntryBtn
	 * @param controlsForBtn
	 */
	private static void setAllDefaultHideControlsByView(Boolean isFromCardEntry, Control control,
			String entryKeyForCardEntry, List<Control> controlsForCardEntryBtn, List<Control> controlsForBtn) {
		// isFromCardEntry is unboxed here, which is why the top-level call passes Boolean.FALSE
		// rather than null.
		if (defaultHide(control)) {

			if (isFromCardEntry) {
				// Changes the control object's own key to "entryKey.controlKey", the form that
				// hideFormControls later splits on the dot.
				control.setKey(entryKeyForCardEntry + "." + control.getKey());
				controlsForCardEntryBtn.add(control);
			} else {
				controlsForBtn.add(control);
			}
		}
	}

	/**
	 * show task reminder result.
	 *
	 * @param executionId
	 * @param reminderMsg
	 */
	public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg, String type) {
		// Thin pass-through to TaskService.taskReminders; the returned map is the service's own
		// result, unchanged.
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Map<String, Object> returnInfo = taskService.taskReminders(executionId, reminderMsg, type);
		return returnInfo;
	}

	/**
	 * show task reminder result.
	 *
	 * @param executionId
	 * @param reminderMsg
	 */
	public static Map<String, Object> showTaskReminderResult(Long executionId, ILocaleString reminderMsg, String type, Long taskId) {
		// Same as the three-argument overload, but also passes taskId so the reminder can target
		// one task.
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Map<String, Object> returnInfo = taskService.taskReminders(executionId, reminderMsg, type, taskId);
		return returnInfo;
	}

	/**
	 * current form exist in metadata.
	 *
	 * @param formId
	 * @return
	 */
	public static boolean isExistForFormId(String formId) {
		return BillPagePluginUtil.isExistForFormId(formId);
	}

	/**
	 * get type from custom params.
	 *
	 * @param customParams
	 * @return
	 */
	public static String getTypeFromParams(Map customParams) {
		// A non-empty test override under "WFApprovalPageTestPlugin_Type" wins over "type". A
		// missing or empty type becomes "". customParams must not be null.
		Object type = customParams.get("type");

		// for runtime unit test
		Object wfUnitTest = customParams.get("WFApprovalPageTestPlugin_Type");

		if (!isEmptyString(wfUnitTest)) {

			type = wfUnitTest;

		} else {

			type = isNotEmptyString(type) ? type : "";

		}

		return type.toString();
	}

	// for pageId
	public static String getBillPageId() {
		// Random UUID with its hyphens removed, giving 32 hex characters for use as a bill page
		// id.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 获取当前用户能够操作的Ids
	 * 
	 * @param taskId
	 * @return
	 */
	public static List<Long> getExistUserIdsForCoordinate(Long taskId) {
		// Reads the task's "coordinate" handle logs and keeps the assignee of each log whose owner
		// is the current user. The request's user id must parse as a long.
		List<Long> existUserIds = new ArrayList<>();

		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		List<TaskHandleLogEntity> entities = taskService.getTaskHandleLogEntitiesByTaskIdAndType(taskId,
				"coordinate");

		if (null == entities || 0 == entities.size()) {
			return existUserIds;
		}

		Long currentUserId = Long.parseLong(RequestContext.get().getUserId());

		for (TaskHandleLogEntity entity : entities) {

			if (entity.getOwnerId().equals(currentUserId)) {
				existUserIds.add(entity.getAssigneeid());
			}
		}
		return existUserIds;
	}

	/**
	 * 返回不重复的数据
	 * 
	 * @param returnDataList
	 * @param existUserIds
	 * @param taskOwnerIds
	 * @return
	 */
	public static Map<String, Object> getNotRepeatDataForUser(List<Map<String, Object>> returnDataList,
			List<Long> existUserIds, List<Long> taskOwnerIds) {
		// Splits each map's comma-separated ids and names in parallel. An id found in existUserIds
		// or taskOwnerIds sends its name to the duplicate list; other ids and names are kept. The
		// names must have at least as many parts as the ids, and each id must parse as a long.
		Map<String, Object> data = new HashMap<>();
		StringBuilder userNames = new StringBuilder();
		StringBuilder userIds = new StringBuilder();
		String errorTips = null;
		StringBuilder userNamesForExist = new StringBuilder();

		Object returnId = null;
		Object returnName = null;

		boolean isExist = null != existUserIds && 0 != existUserIds.size();
		boolean isOwner = null != taskOwnerIds && 0 != taskOwnerIds.size();
		Boolean isExistBreak = null;
		Boolean isOwnerBreak = null;

		String[] returnUserIds;
		String[] returnUserNames;

		char comma = ',';
		int i;

		for (Map<String, Object> returnDataMap : returnDataList) {
			returnId = returnDataMap.get(RETURN_DATA_USERID);
			returnName = returnDataMap.get(RETURN_DATA_USERNAME);

			// A map with an empty id is not split or checked; its id and name are appended exactly
			// as stored.
			if (isNotEmptyString(returnId)) {
				returnUserIds = returnId.toString().split(",");
				returnUserNames = returnName.toString().split(",");

				i = 0;
				for (String id : returnUserIds) {
					isExistBreak = false;
					isOwnerBreak = false;

					if (isExist) {
						for (Long userId : existUserIds) {
							if (userId.equals(Long.parseLong(id))) {
								isExistBreak = Boolean.TRUE;
								break;
							}
						}
					}

					if (isOwner) {
						for (Long userId : taskOwnerIds) {
							if (userId.equals(Long.parseLong(id))) {
								isOwnerBreak = Boolean.TRUE;
								break;
							}
						}
					}

					// Existing coordinators and task owners give the same outcome: the name is
					// only reported. Example: ids "1,2,3", names "A,B,C", existing [2], owners [3]
					// keeps id "1" and name "A" and reports "B,C".
					if (isExistBreak) {
						userNamesForExist.append(returnUserNames[i]).append(comma);
					} else if (isOwnerBreak) {
						userNamesForExist.append(returnUserNames[i]).append(comma);
					} else {
						userIds.append(returnUserIds[i]).append(comma);
						userNames.append(returnUserNames[i]).append(comma);
					}
					i++;
				}
			} else {
				userIds.append(returnId).append(comma);
				userNames.append(returnName).append(comma);
			}
		}

		// Cuts the trailing comma off the duplicate names before formatting the error tip.
		if (0 != userNamesForExist.length()) {
			errorTips = String.format(ResManager.loadKDString("“%s”为任务的参与人，不能重复设置。",
					"ApprovalPluginUtil_9", "bos-wf-formplugin", new Object[] {}),
					userNamesForExist.substring(0, userNamesForExist.length() - 1));
		}
		data.put(ERRORTIPS, errorTips);
		// Strips the trailing comma left by the append loop; an empty result is returned as "".
		data.put(RETURN_DATA_USERID, isEmptyString(userIds) ? "" : userIds.substring(0, userIds.length() - 1));
		data.put(RETURN_DATA_USERNAME, isEmptyString(userNames) ? "" : userNames.substring(0, userNames.length() - 1));

		return data;
	}

	/**
	 * Clears the entry collection in place and refreshes that entry only when it had rows, so an
	 * already empty entry causes no view update.
	 */
	public static void showClearEntryEntity(IDataModel model, String entryName, IFormView view) {
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryName);
		if (entrys.size() > 0) {
			entrys.clear();
			view.updateView(entryName);
		}
	}

	/**
	 * 移动端设置toolbar下margin隐藏padding显示问题
	 * 
	 * @param view
	 */
	public static void showMtoolbarStyleForHide(IFormView view, String panelName) {
		// Builds the style object {"m": {b: "11px", t: "11px", l: "", r: ""}} and pushes it under
		// "s" as a metadata update to the named panel.
		JSONObject style = new JSONObject();
		JSONObject margin = new JSONObject();
		margin.put("r", "");
		margin.put("b", "11px");
		margin.put("t", "11px");
		margin.put("l", "");
		style.put("m", margin);
		Map<String, Object> prop = new HashMap<>(1);
		prop.put("s", style);
		view.updateControlMetadata(panelName, prop);
	}

	public static List<IApprovalRecordGroup> getApprovalRecordItems(TaskService taskService, Long processInstanceId,
			String businesskey, String curTaskId,
			Boolean isNewApprovalRecord) {
		// Pass-through to TaskService.queryApprovalRecord.
		return taskService.queryApprovalRecord(processInstanceId, businesskey, curTaskId, isNewApprovalRecord);
	}

	/**
	 * 审批记录用户的操作用户id, 用于获取旗标
	 * 
	 * @param approvalRecordItems
	 *            审批记录
	 * @return List<> 返回openid的list
	 */
	public static List getOpenIdsForApprovalRecord(List<IApprovalRecordGroup> approvalRecordItems) {
		// Collects non-empty openIds from every child of every group, skipping ids already
		// present. Trustee openIds of ApprovalRecordItem children are added in bulk without that
		// check, so they can repeat ids already in the list. Null or empty input yields an empty
		// list.
		List openIds = new ArrayList<>();
		if (!WfUtils.isNotEmptyForCollection(approvalRecordItems)) {
			return openIds;
		}

		Object openId = null;
		for (IApprovalRecordGroup approvalRecordItem : approvalRecordItems) {
			List<IApprovalRecordItem> children = approvalRecordItem.getChildren();

			for (IApprovalRecordItem child : children) {
				openId = child.getOpenId();
				if (!WfUtils.isEmptyString(openId) && !openIds.contains(openId)) {
					openIds.add(openId);
				}
				if (child instanceof ApprovalRecordItem) {
					List<String> trusteeOpenIds = ((ApprovalRecordItem) child).getTrusteeOpenIds();
					if (trusteeOpenIds != null && !trusteeOpenIds.isEmpty()) {
						openIds.addAll(trusteeOpenIds);
					}
				}
			}
		}

		return openIds;
	}

	/**
	 * Queries the record groups and extracts their openIds in one call.
	 */
	public static List getOpenIdsForApprovalRecord(TaskService taskService, Long processInstanceId, String businesskey, String curTaskId,
			Boolean isNewApprovalRecord) {
		List<IApprovalRecordGroup> approvalRecordItems = getApprovalRecordItems(taskService, processInstanceId, businesskey,
				curTaskId, isNewApprovalRecord);
		return getOpenIdsForApprovalRecord(approvalRecordItems);
	}

	public static List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(TaskService taskService, Long parenttaskid) {
		return taskService.getApprovalRecordItemsByParentTaskId(parenttaskid);
	}

	/**
	 * 审批记录用户的操作用户id, 用于获取旗标
	 * 
	 * @param approvalRecordChildren
	 *            审批记录后代
	 * @return List<> 返回openid的list
	 */
	@SuppressWarnings("rawtypes")
	private static List getOpenIdsForApprovalRecordReview(List<Map<String, Object>> approvalRecordChildren) {
		// Same distinct, non-empty openId collection as the group version, but it reads the
		// "openId" key of plain maps.
		@SuppressWarnings("unchecked")
		// 返回列表的openid
		List openIds = new ArrayList();

		if (!WfUtils.isNotEmptyForCollection(approvalRecordChildren)) {
			return openIds;
		}
		Object openId = null;
		for (Map<String, Object> child : approvalRecordChildren) {
			openId = child.get("openId");
			if (!WfUtils.isEmptyString(openId) && !openIds.contains(openId)) {
				openIds.add(openId);
			}
		}
		return openIds;
	}

	/**
	 * Loads the children of the parent task and returns their distinct openIds.
	 */
	public static List getOpenIdsForApprovalRecordReview(TaskService taskService, Long parenttaskid) {
		List<Map<String, Object>> approvalRecordChildren = getApprovalRecordItemsByParentTaskId(taskService,
				parenttaskid); // 获取审批记录后代
		return getOpenIdsForApprovalRecordReview(approvalRecordChildren);
	}

	/**
	 * Loads the class by name and creates it through its no-argument constructor; only an
	 * IFormPlugin is added to the view. Any exception during loading or creation is logged and
	 * gives false.
	 */
	public static boolean addPluginsForView(String pluginName, IFormView view) {

		try {
			Class<?> pluginClass = Class.forName(pluginName);
			if (null == pluginClass) {

				return false;
			}
			Object plugin = pluginClass.newInstance();
			if (!(plugin instanceof IFormPlugin)) {

				return false;
			}
			view.addPlugin((IFormPlugin) plugin);
			return true;
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			return false;
		}
	}

	/**
	 * get custom param from FormShowParameter.
	 * 
	 * @param view
	 * @param customName
	 * @return
	 */
	public static Object getCustomParamFromFormShowParameter(IFormView view, String customName) {
		// Null-tolerant: a null view or a null show parameter gives null, just as a missing param
		// does.
		if (null != view) {

			FormShowParameter formShowParameter = view.getFormShowParameter();

			if (null != formShowParameter) {
				return formShowParameter.getCustomParam(customName);
			}
		}

		return null;
	}

	/**
	 * 签名是否成功
	 * 
	 * @param evt
	 * @return
	 */
	public static boolean isSignCallBackSucess(SignCallbackEvent evt, IFormView view) {
		// A null event shows the failure notification. A null result returns false without one. On
		// success, the result map's JSON and the clear text are cached under "signTextsStr" and
		// "clearTextStr", plus "sign"="true" when either exists; saveSignOperate reads them back.
		if (null == evt) {
			view.showErrorNotification(getErrorNotificationMsgForSign());
			return false;
		}

		ClientMethodResult ret = evt.getResult();
		if (null == ret) {
			return false;
		}

		Boolean signSucess = ret.getSuccess();

		if (null != signSucess && signSucess) {
			Map<String, String> signInfoMap = new HashMap<>();

			Map<Object, Object> signTextsMap = ret.getResult();
			if (null != signTextsMap && !signTextsMap.isEmpty()) {

				String signTextsStr = SerializationUtils.toJsonString(signTextsMap);
				logger.debug("ApprovalPluginUtil.isSignSucess result signTextsStr: " + signTextsStr);
				if (WfUtils.isNotEmpty(signTextsStr)) {
					signInfoMap.put("signTextsStr", signTextsStr);
				}
			}

			String clearTextStr = evt.getClearText();

			if (WfUtils.isNotEmpty(clearTextStr)) {
				logger.debug("ApprovalPluginUtil.isSignSucess result clearTextStr: " + clearTextStr);
				signInfoMap.put("clearTextStr", clearTextStr);
			}

			if (!signInfoMap.isEmpty()) {
				signInfoMap.put("sign", Boolean.TRUE.toString());
				// One bulk put, so "sign" is cached only together with the texts it marks.
				view.getPageCache().put(signInfoMap);
			}
			return true;
		}

		view.showErrorNotification(getErrorNotificationMsgForSign());
		return false;
	}

	public static String getErrorNotificationMsgForSign() {
		return ResManager.loadKDString("客户端签名失败。", "ApprovalPluginUtil_15",
				"bos-wf-formplugin", new Object[] {});
	}

	/**
	 * 审批操作执行签名操作 返回true表示签名失败
	 * 
	 * @param flow
	 * @param view
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	public static boolean doSignOperate(FlowElement flow, IFormView view, String entityNumber, String businessKey) {
		// A true result means stop the approval. Verify and add are read from the cached
		// "taskcontrol", and both off returns false at once. Verification needs a sign scheme and
		// a passing check. Adding a signature then needs a scheme with a non-empty SignOperate
		// list; the method caches "clearPin" for isSignOperateSucess.
		boolean verifySign = SignServiceUtil.isControlSetting(view.getPageCache().get("taskcontrol"),
				DATASIGNEDVERIFY);
		boolean sign = SignServiceUtil.isControlSetting(view.getPageCache().get("taskcontrol"), DATASIGNEDADD);

		logger.debug("ApprovalPluginUtil.doSignOperate getSignConfig verifySign: " + verifySign + ";sign: " + sign);

		if (!verifySign && !sign) {

			return false;
		}

		SignScheme signScheme = SignService.getSignScheme(entityNumber);

		boolean configSignScheme = (null != signScheme);

		if (verifySign) {

			if (!configSignScheme) {

				view.showErrorNotification(ResManager.loadKDString("客户端验签失败：缺少【签名配置方案】。",
						"ApprovalPluginUtil_17", "bos-wf-formplugin", new Object[] {}));
				return true;
			}

			boolean verifySignSucess = isVerifySignSucess(view, entityNumber, businessKey);

			if (!verifySignSucess) {

				return true;
			}
		}

		if (!sign) {

			return false;
		}

		if (!configSignScheme) {
			view.showErrorNotification(ResManager.loadKDString("客户端签名失败：缺少【签名配置方案】。",
					"ApprovalPluginUtil_18", "bos-wf-formplugin", new Object[] {}));
			return true;
		}

		String signOperateStr = signScheme.getSignOperate();

		if (WfUtils.isEmpty(signOperateStr)) {

			view.showErrorNotification(ResManager.loadKDString("客户端签名失败：缺少【签名配置方案】。",
					"ApprovalPluginUtil_18", "bos-wf-formplugin", new Object[] {}));

			return true;
		}
		@SuppressWarnings("unchecked")
		List<Object> signOperateList = (List<Object>) SerializationUtils.fromJsonString(signOperateStr, List.class);

		Object clearPinObj = null;

		String clearPinStr = "true";

		// Any map entry whose ClearPin is Boolean false gives "false". Example:
		// [{"ClearPin":true},{"ClearPin":false}] caches "false". Non-map entries, and ClearPin
		// values that are not Boolean, leave the default "true".
		for (Object obj : signOperateList) {
			if (!(obj instanceof Map)) {
				continue;
			}
			clearPinObj = ((Map) obj).get("ClearPin");
			if (clearPinObj instanceof Boolean && !((Boolean) clearPinObj)) {
				clearPinStr = "false";
				break;
			}
		}

		view.getPageCache().put("clearPin", clearPinStr);
		return false;
	}

	/**
	 * 验签成功
	 * 
	 * @param view
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	public static boolean isVerifySignSucess(IFormView view, String entityNumber, String businessKey) {
		// A null verify result counts as success. A service exception is logged at debug level,
		// and the method falls through to the generic failure message and false. Any failure is
		// shown on the view.
		String verifySignFailedMsg = null;
		try {
			logger.debug(
					"ApprovalPluginUtil.isVerifySignSucess params entityNumber: " + entityNumber + ";businessKey: "
							+ businessKey);
			VerifySignInfo verifyInfo = SignServiceHelper.verifySignById(entityNumber, businessKey);

			if (null == verifyInfo) {
				return true;
			}
			boolean verifySignSucess = verifyInfo.isSuccess();

			if (verifySignSucess) {
				return true;
			}
			verifySignFailedMsg = verifyInfo.getMessage();
		} catch (Exception e) {
			logger.debug("ApprovalPluginUtil.isVerifySignSucess Exception： " + WfUtils.getExceptionStacktrace(e));
		}

		if (null == verifySignFailedMsg) {
			verifySignFailedMsg = ResManager.loadKDString("验签失败，请联系管理员处理。",
					"ApprovalPluginUtil_16", "bos-wf-formplugin", new Object[] {});
		}

		view.showErrorNotification(verifySignFailedMsg);

		return false;
	}

	/**
	 * Computes digests over the embedded bill's data entity and hands them to the sign callback as
	 * clear text. An empty digest map returns before anything is shown. Any other failure shows
	 * either the operation's message or the generic sign failure text.
	 */
	@SuppressWarnings("unused")
	public static boolean isSignOperateSucess(IFormView view, String entityNumber, String billPageId,
			SignOperateCallback signOperateCallback) {
		String opResultFailedMessage = null;
		try {
			// Digests are computed over a one-element collection holding the bill view's current
			// data entity; billPageId must name an open view.
			DynamicObjectCollection docs = new DynamicObjectCollection();
			IFormView billView = view.getViewNoPlugin(billPageId);
			DynamicObject billInfo = billView.getModel().getDataEntity();
			docs.add(billInfo);

			logger.debug("ApprovalPluginUtil.isSignOperateSucess clearTextMap params entityNumber: " + entityNumber);

			Map<Object, Object> clearTextMap = SignService.computeDigests(entityNumber, docs);

			if (null == clearTextMap || clearTextMap.isEmpty()) {

				return false;
			}

			String clearText = SerializationUtils.toJsonString(clearTextMap);
			OperationResult opResult = new OperationResult();
			opResult.setClearText(clearText);

			OperateOption options = OperateOption.create();
			// These option values are read by the sign callback's operation: non-strict mode, the
			// sign-callback marker, and no first save.
			options.setVariableValue("isStrict", "false");
			// 签名配置完成需要打标  之后填充提交时签名
			options.setVariableValue("signCallbackFlag", "true");
			options.setVariableValue("signFirstSave", "false");
			options.setVariableValue("isStrict", "false");

			signOperateCallback.setOption(options);

			// 审批页面已经签过名
			String clearPinStr = view.getPageCache().get("clearPin");
			logger.debug(
					"ApprovalPluginUtil.isSignOperateSucess SignOperateCallback start and clearPinStr :" + clearPinStr);
			// A missing "clearPin" (doSignOperate did not run or cached nothing) defaults to true.
			boolean clearPin = WfUtils.isEmpty(clearPinStr) ? true : Boolean.parseBoolean(clearPinStr);
			opResult = signOperateCallback.sign(opResult, clearPin);

			if (null != opResult) {
				boolean opResultIsSuccess = opResult.isSuccess();

				if (opResultIsSuccess) {
					return true;
				}
				opResultFailedMessage = opResult.getMessage();
			}
		} catch (Exception e) {
			logger.debug("ApprovalPluginUtil.isSignOperateSucess Exception： " + WfUtils.getExceptionStacktrace(e));
		}

		if (WfUtils.isEmpty(opResultFailedMessage)) {

			opResultFailedMessage = getErrorNotificationMsgForSign();
		}

		view.showErrorNotification(opResultFailedMessage);
		return true;
	}

	public static void saveSignOperate(IFormView view, String entityNumber) {
		// Does nothing unless isSignCallBackSucess cached "sign". Missing text entries become
		// empty maps. Any exception is logged and then rethrown, so the caller sees a failed save.
		String sign = view.getPageCache().get("sign");

		if (WfUtils.isEmpty(sign)) {
			return;
		}

		try {
			Map<Object, Object> signTextsMap = new HashMap<>();
			String signTextsStr = view.getPageCache().get("signTextsStr");

			if (WfUtils.isNotEmpty(signTextsStr)) {

				@SuppressWarnings("unchecked")
				Map<Object, Object> signTextMapTmp = (Map<Object, Object>) SerializationUtils.fromJsonString(
						signTextsStr,
						Map.class);

				signTextsMap = signTextMapTmp;
			}

			Map<Object, Object> clearTextsMap = new HashMap<>();
			String clearTextStr = view.getPageCache().get("clearTextStr");

			if (WfUtils.isNotEmpty(clearTextStr)) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> clearTextMapTmp = (Map<Object, Object>) SerializationUtils.fromJsonString(
						clearTextStr,
						Map.class);

				clearTextsMap = clearTextMapTmp;
			}

			logger.debug("ApprovalPluginUtil.saveSignOperate params entityNumber: " + entityNumber + ";signTextsStr: "
					+ signTextsStr + ";clearTextStr: " + clearTextStr);

			// The signature is saved first, then a log entry is written with the same two maps.
			SignService.saveSignMessage(entityNumber, signTextsMap, clearTextsMap);

			SignService.writeLog(entityNumber, signTextsMap, clearTextsMap);
		} catch (Exception e) {
			logger.debug("ApprovalPluginUtil.saveSignOperate Exception： " + WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}

	/**
	 * 敏感字段变化 弹出提示窗口
	 * 
	 * @param view
	 * @param taskService
	 * @param auditType
	 * @param scene       移动端 pc端 参数值为mob或pc
	 * @return
	 */
	public static Boolean senstiveFieldChangeShowForm(IFormView view, IFormPlugin form, TaskService taskService, String auditType,
			String scene, String nodeType) {
		// Returns TRUE only when it opened a prompt form. Guards run in this order:
		// management-unit forms, an earlier prompt on this page, the global switch, and audit
		// types other than "approve". The data comes either from the embedded bill page or from
		// the bill summary; when either the data or the entity id is missing, it returns FALSE.
		IPageCache pageCache = view.getPageCache();
		// 当前表单为管理单元，非简单表单
		String formkey = pageCache.get("realFormKey");
		if (null != formkey && formkey.endsWith("&mfm")) {
			return Boolean.FALSE;
		}
		// 是否已经弹出敏感字段变化的提示，如果已经弹出，不需要重复弹。
		Object callBackFlag = pageCache.get(WFSENSITIVECALLBACKFLAG);
		// A cached "true" means the prompt was already shown and closed on this page, so it is not
		// raised again.
		if (Boolean.valueOf(callBackFlag == null ? "false" : callBackFlag.toString()) == true) {
			return Boolean.FALSE;
		}
		if (!WfConfigurationUtil.sensitiveChangeSwitch()) {
			return Boolean.FALSE;
		}
		if (WfUtils.isEmpty(auditType) || !"approve".equalsIgnoreCase(auditType)) {
			return Boolean.FALSE;
		}

		DynamicObject dataEntity = null;
		String entityId = null;
		// 有系统单据
		String pageId = pageCache.get("billPageId");
		// With an embedded bill, a bill whose data has not loaded yet is only marked under
		// "billLoadingNotEnded" and skipped.
		if (WfUtils.isNotEmpty(pageId)) {
			IFormView formView = view.getViewNoPlugin(pageId);
			if (formView == null) {
				return Boolean.FALSE;
			}
			IDataModel model = formView.getModel();
			if (!model.isDataLoaded()) {
				pageCache.put("billLoadingNotEnded", "billLoadingNotEnded");
				return Boolean.FALSE;
			}
			dataEntity = model.getDataEntity(true);
			entityId = model.getDataEntityType().getAlias();
		} else { // 无系统单据
			Map<String, Object> params = initParamsFromBillSummary(pageCache, view);
			dataEntity = (DynamicObject) params.get("dataEntity");
			entityId = (String) params.get("entityId");
		}

		if (dataEntity == null || entityId == null) {
			return Boolean.FALSE;
		}

		// The lower-case "taskid" key is tried first, then "taskId"; if neither is set the task id
		// stays null.
		Long taskId = WfUtils.isNotEmpty(pageCache.get("taskid")) ? Long.valueOf(pageCache.get("taskid")) : null;
		if (WfUtils.isEmpty(taskId)) {
			taskId = WfUtils.isNotEmpty(pageCache.get("taskId")) ? Long.valueOf(pageCache.get("taskId")) : null;
		}

		SensitiveFieldInfo sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityId, dataEntity, "approve",
				nodeType, taskId);
		// 敏感字段有变化
		if (sensitiveFieldInfo != null && sensitiveFieldInfo.getIsSensitiveChange()) {
			// 是否弹出敏感字段变化提示页面
			if (WfConfigurationUtil.isShowSensitiveChange()) {
				// Mobile opens a centered 260x180 modal; PC opens a plain modal. Both close back
				// to the given plugin with WFSENSITIVECALLBACKFLAG as the callback id.
				// setCloseSensitiveFieldPageData is the helper that stores the returned info and
				// that flag.
				if ("mob".equals(scene)) {
					MobileFormShowParameter mFormShowParameter = new MobileFormShowParameter();
					mFormShowParameter.setFormId("wf_sensitivfiledmobile");
					mFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
					StyleCss sc = new StyleCss();
					sc.setHeight("180px");
                    sc.setWidth("260px");
                    mFormShowParameter.getOpenStyle().setInlineStyleCss(sc);
                    Map<String, String> m = new HashMap<>(1);
                    m.put("position", "center");
                    mFormShowParameter.getOpenStyle().setCustParam(m);
					mFormShowParameter.setCloseCallBack(
							new CloseCallBack(form, WFSENSITIVECALLBACKFLAG));
					mFormShowParameter.setCustomParam("sensitivefieldinfo",
							SerializationUtils.toJsonString(sensitiveFieldInfo));
					// 显示页面
					view.showForm(mFormShowParameter);
					return Boolean.TRUE;
				}
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("wf_sensitivfiledchange");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCloseCallBack(
						new CloseCallBack(form, WFSENSITIVECALLBACKFLAG));
				formShowParameter.setCustomParam("sensitivefieldinfo",
						SerializationUtils.toJsonString(sensitiveFieldInfo));
				// 显示页面
				view.showForm(formShowParameter);
				return Boolean.TRUE;
			} else { // 不弹出敏感字段变化提示页面
				// With the prompt switched off, the change info is still cached so later steps can
				// use it.
				pageCache.put("sensitivefieldinfo", SerializationUtils.toJsonString(sensitiveFieldInfo));
			}
		}
		return Boolean.FALSE;
	}

	// 详情页和审批页初始化单据属性(无单场景单据总览)
	private static Map<String, Object> initParamsFromBillSummary(IPageCache pageCache, IFormView view) {
		// A realFormKey ending in "$" names a bill summary config; "abc$" gives number "abc". The
		// edited bill is read from the "dynamicObjectInfo" param and merged by initBillInfo. If
		// any input is missing, the map stays empty.
		Map<String, Object> params = new HashMap<>(2);
		String realFormKey = pageCache.get("realFormKey");
		if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
			String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
			String businesskey = pageCache.get("businesskey");
			QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
			DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
					"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,"
							+ "entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,"
							+ "entryentity.fontcolor,entryentity.fontsize",
					new QFilter[] { qfilter });
			// 获取单据总览返回的单据数据
			String dynamicObjectInfo = (String) view.getFormShowParameter().getCustomParam("dynamicObjectInfo");
			String entityNumber = pageCache.get("entitynumber");
			if (WfUtils.isNotEmpty(dynamicObjectInfo) && WfUtils.isNotEmpty(entityNumber)) {
				DynamicObject editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo,
						entityNumber);
				DynamicObject dataEntity = initBillInfo(businesskey, entityNumber, editBillInfo, mobileConfig);
				params.put("entityId", entityNumber);
				params.put("dataEntity", dataEntity);
			}
		}
		return params;
	}

	// 对无单场景的详情页/审批页/审批完查看页数据初始化 仅初始化配置为可编辑的头项和单据头明细项的动态属性
	public static DynamicObject initBillInfo(String businesskey, String entityNumber,
			DynamicObject editBillInfo, DynamicObject mobileConfig) {
		// Loads the stored bill and copies over only the fields the summary config marks editable.
		// Head fields are copied directly. Entry fields are copied row by row by index, so the
		// edited entry must have at least as many rows. Date and time range fields copy their
		// start and end keys, and only when both keys are non-blank.
		DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
		// 根据配置信息，修改可以编辑的项
		DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
		MetadataReader reader = new MetadataReader();
		String fid = reader.loadIdByNumber(entityNumber, MetaCategory.Entity);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
		Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);
		for (DynamicObject object : entries) {
			boolean editable = object.getBoolean("editable");
			if (editable) {
				String fieldkey = object.getString("fieldkey");
				EntityItem<?> entity = mapItems.get(fieldkey);
				if (object.get("isheadfield") != null && object.getBoolean("isheadfield")) {
					if (entity instanceof DateRangeField || entity instanceof TimeRangeField) {
						Pair<String, String> startAndEndKey = WFBillSummaryUtil.getStartAndEndKey(entity);
						if (StringUtils.isNotBlank(startAndEndKey.getKey())
								&& StringUtils.isNotBlank(startAndEndKey.getValue())) {
							billInfo.set(startAndEndKey.getKey(), editBillInfo.get(startAndEndKey.getKey()));
							billInfo.set(startAndEndKey.getValue(), editBillInfo.get(startAndEndKey.getValue()));
						}
					} else {
						billInfo.set(fieldkey, editBillInfo.get(fieldkey));
					}
				} else { // 单据明细项
					String entryKey = object.getString("entrylocation");
					DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
					if (!datas.isEmpty()) {
						for (int i = 0; i < datas.size(); i++) {
							if (entity instanceof DateRangeField || entity instanceof TimeRangeField) {
								Pair<String, String> startAndEndKey = WFBillSummaryUtil.getStartAndEndKey(entity);
								if (StringUtils.isNotBlank(startAndEndKey.getKey())
										&& StringUtils.isNotBlank(startAndEndKey.getValue())) {
									datas.get(i).set(startAndEndKey.getKey(),
											editBillInfo.getDynamicObjectCollection(entryKey).get(i)
													.get(startAndEndKey.getKey()));
									datas.get(i).set(startAndEndKey.getValue(),
											editBillInfo.getDynamicObjectCollection(entryKey).get(i)
													.get(startAndEndKey.getValue()));
								}
								// Range fields skip the plain copy below, because they have no
								// single value under fieldkey.
								continue;
							}
							datas.get(i).set(fieldkey,
									editBillInfo.getDynamicObjectCollection(entryKey).get(i).get(fieldkey));
						}
					}
				}
			}
		}
		return billInfo;
	}

	/**
	 * 如果【敏感字段变化提示页面】选择了无操作，需要将cache中的值恢复到原显示状态值。
	 * 
	 * @param returnData
	 * @param pageCache
	 */
	public static boolean setCloseSensitiveFieldPageData(Object returnData, IPageCache pageCache) {
		// Only a non-empty map counts as a close result. It caches the returned change info and
		// sets the flag that stops a second prompt; anything else returns false and leaves the
		// cache untouched.
		if (!(returnData instanceof Map)) {
			return false;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> returnDataMap = (Map<String, Object>) returnData;

		if (returnDataMap.isEmpty()) {
			return false;
		}

		String sensitiveFieldInfoStr = (String) returnDataMap.get("sensitivefieldinfo");
		pageCache.put("sensitivefieldinfo", sensitiveFieldInfoStr);
		pageCache.put(WFSENSITIVECALLBACKFLAG, (String.valueOf(Boolean.TRUE)));

		return true;
	}

	/**
	 * 获取默认审批意见信息
	 * 
	 * @param approvalMessage approvalMessage
	 * @return 审批意见信息ILocaleString对象
	 */
	public static ILocaleString getDefaultApprovalMsg(ILocaleString approvalMessage) {
		// 审批同意意见 审批框中默认输入值
		ILocaleString defaultApprovalMsg = new LocaleString("");

		// Returns an empty LocaleString for null. Under zh_CN or zh_TW it copies both Chinese
		// variants; under any other language it copies only the current language's value.
		if (null == approvalMessage) {
			return defaultApprovalMsg;
		}

		if (Lang.zh_CN.equals(Lang.get()) || Lang.zh_TW.equals(Lang.get())) {
			defaultApprovalMsg.put(Lang.zh_CN.toString(), approvalMessage.getLocaleValue_zh_CN());
			defaultApprovalMsg.put(Lang.zh_TW.toString(), approvalMessage.getLocaleValue_zh_TW());
		} else {
			defaultApprovalMsg.put(Lang.get().toString(), approvalMessage.getLocaleValue());
		}
		return defaultApprovalMsg;
	}

	/**
	 * 判断是否需要进行电子签名
	 * 
	 * @param flow 任务节点
	 * @param type 签名类型:验签dataSignedVerify/签名dataSignedAdd
	 * @return true:需要签名
	 */
	@Deprecated
	public static boolean needDoSignOperate(FlowElement flow, String type) {
		// The global data-signed switch is checked first. Only an element whose runtime type name
		// equals AuditTask's qualifies, so subclasses do not. A null bill setting means no
		// signing.
		if (!WfConfigurationUtil.needDataSigned()) {
			return false;
		}

		if (null != flow && flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName())) {

			BillSetting billSetting = ((AuditTask) flow).getBillSetting();

			if (null == billSetting) {

				return false;
			}

			if (DATASIGNEDVERIFY.equals(type)) {

				return billSetting.isDataSignedVerify();
			}
			return billSetting.isDataSignedAdd();
		}

		return false;
	}

	/**
	 * Loads every message channel and replaces apptype with the first channel number its text
	 * contains. For example, "mcenter_x" becomes "mcenter" if such a channel exists. If nothing
	 * matches, or apptype is blank, it is returned unchanged.
	 */
	public static Object checkApptype(Object apptype) {
		if (StringUtils.isNotBlank(apptype)) {
			DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", " number", null);
			if (channelObjects != null && channelObjects.length > 0) {
				for (DynamicObject channelObject : channelObjects) {
					String number = String.valueOf(channelObject.get("number"));
					if (apptype.toString().contains(number)) {
						apptype = number;
						break;
					}
				}
			}
		}
		return apptype;
	}

	/**
	 * 记录phone端审批已读时间
	 *
	 * @param context
	 * @param customParams
	 */
	public static void callRecordReadTime(AgentTaskHandleContext context, Map<String, Object> customParams) {
		// A handling context wins. Otherwise "taskId" and then "tId" are read, and either must
		// hold a Long. msgId and apptype are read only from a non-empty map, and apptype is
		// reduced to its first value.
		Long taskId = null;
		if (context != null) {
			taskId = context.getTaskId();
		} else if (!isNullObject(customParams.get("taskId"))) {
			taskId = (Long) customParams.get("taskId");
		} else if (!isNullObject(customParams.get("tId"))) {
			taskId = (Long) customParams.get("tId");
		}
		Object msgId = isNotEmptyForMap(customParams) ? customParams.get("msgId") : null;
		Object apptype = isNotEmptyForMap(customParams) ? getApptype(customParams.get("apptype")) : null;
		callRecordReadTime(taskId, msgId, apptype);
	}

	/**
	 * Publishes a read-time business message rather than writing directly. Every failure,
	 * including in apptype resolution, is logged as a warning and swallowed.
	 */
	public static void callRecordReadTime(Long taskId, Object msgId, Object apptype) {
		// 记录phone端审批已读时间
		try {
			logger.debug("recordReadTime, taskId:" + taskId + "msgId:" + msgId + "apptype:" + apptype);
			Map<String, Object> map = new HashMap<>(3);
			map.put("taskId", taskId);
			map.put("msgId", msgId);
			map.put("apptype",
					MessageUtils.getApptypeOrChannelNumber(null, apptype != null ? apptype.toString() : ""));
			MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
			messageBussinessInfo.setType(MessageBussinessInfo.Type.RECORDREADTIME.getNumber());
			messageBussinessInfo.setData(map);
			MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
		} catch (Exception e) {
			logger.warn("recordReadTime:" + e);
		}
	}

	public static String getTaskNotExistInfo(String taskNotExistReason) {

		String tips = null;

		// Unknown reasons give null; a null reason throws NullPointerException, as any switch on a
		// null String does.
		switch (taskNotExistReason) {

		case "taskNotExistReason_notExist":
			tips = ResManager.loadKDString("任务不存在，不能查看。", "ApprovalPluginUtil_19",
					"bos-wf-formplugin", new Object[] {});
			break;
		case "taskNotExistReason_checkRight":
			tips = ResManager.loadKDString("您不是任务的参与人，不能查看。", "ApprovalPluginUtil_58",
					"bos-wf-formplugin", new Object[] {});
			break;
		case "taskNotExistReason_userAccount":
			tips = ResManager.loadKDString("您的账号已被禁用，不能查看。", "ApprovalPluginNew_57",
					"bos-wf-formplugin", new Object[] {});
			break;
		default:
			break;
		}

		return tips;
	}

	/**
	 * 过滤未流经的节点，由配置控制是否启用
	 *
	 * @param list
	 * @param procId
	 * @param historyService
	 * @return
	 */
	public static List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId, HistoryService historyService) {
		// Returned unchanged when the input is null or empty, when it is a single entry with no
		// nextNode, or when the config switch is off. Otherwise only entries whose nextNode is a
		// FlowNode whose id appears in the instance's activity history are kept. An empty history
		// yields an empty list, not the input.
		if (null == list || list.isEmpty() || null == historyService) {
			return list;
		} else if (list.size() == 1 && list.get(0).get("nextNode") == null) { // 全局终止不必判断了
			return list;
		} else if (!WfConfigurationUtil.isIgnoreNoThroughNode()) { // 是否启用该功能
			return list;
		}
		final List<Map<String, Object>> nodeList = new ArrayList<>();
		final Map<String, Object> nextNodeMap = list.get(0);
		final Object isRejectToParentProcess = nextNodeMap.get("isRejectToParentProcess");
		final Object parentProcessInstanceId = nextNodeMap.get("parentProcessInstanceId");
		// For a reject to the parent process, the parent's history is searched instead of the
		// current instance's.
		if (Boolean.TRUE.equals(isRejectToParentProcess) && parentProcessInstanceId != null) {
			// 驳回到上一流程的情况
			procId = Long.parseLong(String.valueOf(parentProcessInstanceId));
		}
		List<HistoricActivityInstanceEntity> entities = historyService.getHistoricActivityByProcessInstanceId(procId);
		if (null == entities || entities.isEmpty()) {
			return nodeList;
		}
		Object nextNodeObj = null;
		String nextNodeId = null;
		for (Map<String, Object> nodeMap : list) {
			if (null != nodeMap && !nodeMap.isEmpty()) {
				// 是否走过该节点
				nextNodeObj = nodeMap.get("nextNode");
				if (!(nextNodeObj instanceof FlowNode)) {
					continue;
				}
				nextNodeId = ((FlowNode) nextNodeObj).getId();
				if (null == nextNodeId || nextNodeId.isEmpty()) {
					continue;
				}
				for (HistoricActivityInstanceEntity entity : entities) {
					if (null != entity && nextNodeId.equals(entity.getActivityId())) {
						nodeList.add(nodeMap);
						break;
					}
				}
			}
		}
		return nodeList;
	}

	/**
	 * 审批界面根据配置中心参数或单据模型动态绑定业务插件
	 *
	 * @param parameter
	 */
	public static void addAllApprovalPluginsBeforeShowForm(FormShowParameter parameter) {
		// Node-template plugins are bound first. If any bound template is the SSC credit one, the
		// config-center plugins are skipped, so the two paths do not both act.
		Map<String, Object> taskControl = queryTaskControlByParam(parameter);
		// 审批扩展节点模板优先
		boolean isSSCCreditNodeExt = addExtraNodeTplApprovalPluginsBeforeShowForm(parameter, taskControl);
		if (isSSCCreditNodeExt) {
			return;
		}
		// 兼容非审批扩展节点
		addExtraApprovalPluginsBeforeShowForm(parameter, taskControl);
	}

	/**
	 * 审批界面根据配置中心参数或单据模型动态绑定业务插件<br/>
	 * 非审批扩展节点
	 *
	 * @param parameter
	 */
	@Deprecated
	public static void addExtraApprovalPluginsBeforeShowForm(FormShowParameter parameter) {
		// Queries the task control itself, then runs the config-center binding.
		Map<String, Object> taskControl = queryTaskControlByParam(parameter);
		addExtraApprovalPluginsBeforeShowForm(parameter,taskControl);
	}

	/**
	 * 审批界面根据配置中心参数或单据模型动态绑定业务插件<br/>
	 * 非审批扩展节点
	 * 
	 * @param parameter
	 * @param taskControl
	 */
	@SuppressWarnings("unchecked")
	public static void addExtraApprovalPluginsBeforeShowForm(FormShowParameter parameter,Map<String, Object> taskControl) {
		// Needs an entityNumber and a true "creditcontrol" flag in the task control's extras. Each
		// config-center entry whose appids contain the form's app number, ignoring case, names a
		// model and a class. The class must load as an IFormPlugin and must not already be on the
		// form. "always" binds it unconditionally; "prop" binds it only when the "control" param's
		// extras map holds "true" under the entry's key. All failures are logged.
		try {
			String entityNumber = (String) parameter.getCustomParam("entityNumber");
			if (WfUtils.isEmpty(entityNumber)) {
				return;
			}
			Object extrasObj = WfCommonUtil.getValueFromJson(taskControl, "extras");
			if (!(extrasObj instanceof Map)) {
				return;
			}
			final Map<String, Object> extras = (Map<String, Object>) extrasObj;
			boolean creditObj = WfCommonUtil.getBooleanValueFromJson(extras, CREDIT_CONTROL);
			if (!creditObj) {
				return;
			}
			final Map<String, Object> extraPluginsMap = getExtraPluginInConfcenter();
			for (Entry<String, Object> entry : extraPluginsMap.entrySet()) {
				Map<String, Object> entryMap = (Map<String, Object>) entry.getValue();
				String appids = String.valueOf(entryMap.get("appids"));
				String appNumber = FormMetadataCache.getFormConfig(entityNumber).getBizAppNumber();
				Map<String, Object> approvepluginMap = (Map<String, Object>) entryMap.get("approveplugin");
				if (appids == null || appNumber == null
						|| !appids.toLowerCase().contains(appNumber.toLowerCase()) || WfUtils
						.isEmptyForMap(approvepluginMap)) {
					continue;
				}
				final Object model = approvepluginMap.get("model"); // 启用模式
				final Object pluginName = approvepluginMap.get("class"); // 插件名
				final Set<String> pluginNames = getPluginsByParam(parameter);
				if (model == null || pluginName == null) {
					continue;
				}
				if (!isClassLegal((String) pluginName, pluginNames)) {
					continue;
				}
				if ("prop".equalsIgnoreCase((String) model)) { // prop 判断是否启用，always
					// 直接启用
					final String control = (String) parameter.getCustomParam("control"); // 配置参数
					Map<String, Object> controlMap = isNotEmpty(control) ?
							(Map<String, Object>) SerializationUtils.fromJsonString(control, Map.class) : new HashMap<>();
					Map<String, Object> extrasMap = isNotEmptyForMap(controlMap)
							? (Map<String, Object>) controlMap.get("extras") : new HashMap<>();
					final Object value = isNotEmptyForMap(extrasMap) ? extrasMap.get(entry.getKey()) : null;
					if (value != null && "true".equalsIgnoreCase((String) value)) {
						parameter.addCustPlugin((String) pluginName);
					}
				} else if ("always".equalsIgnoreCase((String) model)) {
					parameter.addCustPlugin((String) pluginName);
				}
			}
		} catch (Exception e) {
			logger.warn(
					"ApprovalPluginUtil.addExtraApprovalPluginsBeforeShowForm Exception： "
							+ WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 审批界面根据配置中心参数或单据模型动态绑定审批扩展节点模板业务插件
	 *
	 * @param parameter
	 */
	public static void addExtraNodeTplApprovalPluginsBeforeShowForm(FormShowParameter parameter) {
		Map<String, Object> controlMap = queryTaskControlByParam(parameter);
		addExtraNodeTplApprovalPluginsBeforeShowForm(parameter, controlMap);
	}


	/**
	 * 审批界面根据配置中心参数或单据模型动态绑定审批扩展节点模板业务插件
	 *
	 * @param parameter
	 * @param taskControl
	 * @return 是否包含信用管控扩展节点
	 */
	public static boolean addExtraNodeTplApprovalPluginsBeforeShowForm(FormShowParameter parameter,
			Map<String, Object> taskControl) {
		// Applies only to scalable node categories that have a non-empty "extNum" list in the task
		// control. Legal "auditListeners" plugins of the category are keyed by template and plugin
		// number. Then each extNum, in list order, binds its mapped implementation. Returns
		// whether any legal plugin belongs to the SSC credit template; exceptions give false.
		try {
			//是否为审批扩展节点
			final String category = (String) parameter.getCustomParam(CATEGORY);
			if (!NodeTemplateLibraryUtil.isScalableNodes(category)) {
				return Boolean.FALSE;
			}
			final Object nodeExtObj = WfCommonUtil.getValueFromJson(taskControl, "extNum");
			if (!(nodeExtObj instanceof List)) {
				return Boolean.FALSE;
			}
			final List<String> nodeExtNums = (List<String>) nodeExtObj;
			if (WfUtils.isEmptyForCollection(nodeExtNums)) {
				return Boolean.FALSE;
			}
			final Set<String> pluginNames = getPluginsByParam(parameter);
			final List<JSONObject> extPluginsByType = NodeTemplateUtil.getExtPluginsByType(category, "auditListeners");
			final Map<String,String> pluginMap = Maps.newHashMapWithExpectedSize(extPluginsByType.size());
			boolean isSSCCreditNodeExt = Boolean.FALSE;
			for (JSONObject extPlugin : extPluginsByType) {
				// 过滤冲突插件
				if (!isClassLegal(extPlugin.getString("implementation"), pluginNames)) {
					continue;
				}
				// The key is built by the same TaskBehaviorUtil helper that builds control keys,
				// so an extNum finds its implementation only when it equals this built key.
				pluginMap.put(TaskBehaviorUtil.buildNodeExdNumControlKey(extPlugin.getString("nodeTemplateNum"), extPlugin.getString("pluginNumber")), extPlugin.getString("implementation"));
				// 记录是否包含信用管控扩展节点
				if (!isSSCCreditNodeExt && NodeTemplateUtil.isSSCCredit(extPlugin.getString("nodeTemplateNum"),category)) {
					isSSCCreditNodeExt = Boolean.TRUE;
				}
			}
			// 绑定审批扩展场景
			nodeExtNums.stream().map(pluginMap::get).filter(WfUtils::isNotEmptyString).forEach(parameter::addCustPlugin);

			return isSSCCreditNodeExt;
		} catch (Exception e) {
			logger.error(
					"ApprovalPluginUtil.addExtraNodeTplApprovalPluginsBeforeShowForm Exception： "
							+ WfUtils.getExceptionStacktrace(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * 根据前台传的参数查询任务+审批参数
	 *
	 * @param parameter
	 * @return
	 */
	private static Map<String, Object> queryTaskControlByParam(FormShowParameter parameter) {
		// Reads "taskId" on PC and "taskid" on mobile, falling back to "tId". A Long is
		// normalized; anything else is parsed, and an unparsable value becomes 0. A missing task
		// gives null; otherwise the task's control JSON is parsed into a map.
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();

		Object taskId = parameter.getCustomParam(isPCShow(parameter) ? "taskId" : "taskid");
		if(taskId == null){
			taskId = parameter.getCustomParam("tId");
		}
		Long taskIdL = taskId instanceof Long ? normalizeId((Long) taskId).longValue()
				: NumberUtils.toLong(ObjectUtils.toString(taskId));
		Task task = taskService.getTask(taskIdL);

		if(isNullObject(task)){
			return null;
		}

		return getValueFromMapJson(task.getControl());
	}

	/**
	 * PC 和 移动端 的区别
	 * @param parameter
	 * @return
	 */
	public static boolean isPCShow(FormShowParameter parameter) {
		// A missing flag counts as PC. Otherwise BooleanUtils accepts "true", "on" or "yes" in any
		// case, and every other value means mobile.
		Object isPCShow = parameter.getCustomParam("isPCShow");
		return isNullObject(isPCShow) || BooleanUtils.toBoolean(isPCShow.toString());
	}

	/***
	 * 获取配置中心的配置
	 *
	 * @return
	 */
	public static Map<String, Object> getExtraPluginInConfcenter() {
		// Reads the global "extraApprovalPlugins" property as a JSON object; when the property is
		// absent, an empty map is returned.
		Map<String, Object> extraPluginsMap = new HashMap<>();
		// 读取配置中心的扩展审批插件配置
		Object extraPluginsObj = MessageServiceUtil.getConfigCenterProperty("global", "extraApprovalPlugins");
		if (!(extraPluginsObj == null)) {
			extraPluginsMap = JSON.parseObject((String) extraPluginsObj);
		}

		return extraPluginsMap;
	}

	/**
	 * 判断插件是否合法：类存在且不在已有插件列表中
	 * @param impl 插件
	 * @param plugins 待过滤插件列表
	 * @return
	 */
	private static boolean isClassLegal(String impl, Set<String> plugins) {
		// Requires a loadable IFormPlugin that is not already among the form's plugins, so a
		// plugin is never bound twice.
		return isExistClass(impl) && !plugins.contains(impl);
	}

	/***
	 * 获取本地模型中定义的业务插件
	 *
	 * @param parameter
	 * @return
	 */
	private static Set<String> getPluginsByParam(FormShowParameter parameter) {
		// initFormConfig must run before getFormConfig so that the plugin list of the form
		// metadata is available.
		parameter.initFormConfig();
		List<Plugin> plugins = parameter.getFormConfig().getPlugins();
		return plugins.stream().map(Plugin::getClassName).collect(Collectors.toSet());
	}

	/**
	 * Proves the class exists by actually instantiating it, so its no-argument constructor runs.
	 * Any failure, including a missing constructor, is logged and gives false.
	 */
	public static boolean isExistClass(String pluginName) {
		try {
			Class<?> pluginClass = Class.forName(pluginName);
			if (null == pluginClass) {
				return false;
			}
			Object plugin = pluginClass.newInstance();
			if (!(plugin instanceof IFormPlugin)) {
				return false;
			}
		} catch (Exception e) {
			logger.warn("isExistClass: " + WfUtils.getExceptionStacktrace(e));
			return false;
		}

		return true;
	}

	/**
	 * show transfer record form
	 *
	 * @param view
	 */
	public static void showTransferRecord(IFormView view, String taskId, String userId, boolean coordinate) {
		FormShowParameter parameter = null;
		// Mobile is chosen for a mobile view or for the mobile approval-record form; everything
		// else opens the PC transfer-record page.
		if (view instanceof IMobileView || "wf_mobilapprovalrecord".equals(view.getFormShowParameter().getFormId())) {
			parameter = new MobileFormShowParameter();
			parameter.setFormId("wf_mobiletransferrecord");
		} else {
			parameter = new FormShowParameter();
			parameter.setFormId("wf_viewtransferrecord");
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("taskId", taskId);
		parameter.setCustomParam("userId", userId);
		parameter.setCustomParam("coordinate", coordinate);
		// 初始化返回当前页面的信息
		ArchiveFormService.create().setArchiveRouteInfo(view, parameter);
		// The new page id is cached before the form is shown, so the caller can find the transfer
		// record page later.
		IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
		pageCache.put("transferRecordPageId", parameter.getPageId());
		view.showForm(parameter);
	}

	/**
	 * A null view gives null, and a null filter list is replaced by an empty one. The custom event
	 * goes through the view's plugin proxy so that plugins can add to or replace the filters, and
	 * the event's final list is returned.
	 */
	public static List<QFilter> addPersonFiltersCustomEvent(IFormView view, List<QFilter> qFilters) {
		if (null == view) {
			return null;
		}

		if (qFilters == null) {
			qFilters = new ArrayList<QFilter>(1);
		}

		AddPersonFiltersCustomEvent args = new AddPersonFiltersCustomEvent(view,
				"addPersonFiltersCustomEvent", "addPersonFiltersCustomEventName", null, qFilters);
		FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
		return args.getQFilters();
	}

	/**
	 * 获取apptype，取第一个值
	 * @param apptypeObj 获取的对象
	 * @return
	 */
	public static String getApptype(Object apptypeObj) {
		// A List or String[] yields its first element, so an empty List or array throws. A String
		// is returned as is, and any other type gives null.
		String apptype = null;

		if (apptypeObj == null) {
			return apptype;
		}

		if (apptypeObj instanceof List) {
			apptype = ((List<String>) apptypeObj).get(0);
		} else if (apptypeObj instanceof String[]) {
			apptype = ((String[]) apptypeObj)[0];
		} else if (apptypeObj instanceof String) {
			apptype = (String) apptypeObj;
		}

		return apptype;
	}

	/**
	 * A non-blank task control takes precedence, even when it lacks "transfer", which then means
	 * false. There the value is stored as a Boolean. Without a control, the node element decides.
	 */
	public static boolean isAllowTransfer(UserTask element, TaskInfo task) {
		if (task != null && StringUtils.isNotBlank(task.getControl())) {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(task.getControl(), Map.class);
			Object transfer = map.get("transfer");
			return transfer != null && (Boolean) transfer;
		}

		if (element != null) {
			return element.isAllowTransfer();
		}

		return false;
	}

	/**
	 * Unlike transfer, "circulate" is read from the control as a string and parsed, so only "true"
	 * in any case allows it. Without a control, the element's circulate model decides.
	 */
	public static boolean isAllowCirculate(UserTask element, TaskInfo task) {
		if (task != null && StringUtils.isNotBlank(task.getControl())) {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(task.getControl(), Map.class);

			Object circulate = map.get("circulate");
			return circulate != null && Boolean.parseBoolean((String) circulate);
		}

		if (element != null && element.getCirculateModel() != null) {
			return element.getCirculateModel().isCirculateWhenMatch();
		}

		return false;
	}

	/**
	 * 获取附件Id列表
	 * @param attachmentInfos 附件
	 * @return
	 */
	public static Object[] getAttachment(List<ApprovalAttachmentInfo> attachmentInfos) {
		// The array is sized to the full input, and null entries are skipped without moving the
		// index, so their slots end up at the tail as null. Example: [a, null, b] gives [idA, idB,
		// null].
		if (null == attachmentInfos || attachmentInfos.isEmpty()) {
			return new Object[0];
		}
		final Object[] attIds = new Object[attachmentInfos.size()];
		int i = 0;
		for(ApprovalAttachmentInfo approvalAttachmentInfo : attachmentInfos){
			if(null == approvalAttachmentInfo){
				continue;
			}
			attIds[i] = Long.valueOf(approvalAttachmentInfo.getId());
			i++;
		}

		return attIds;
	}

	/**
	 * 清除实体明细数据
	 * @param view
	 * @param entryName
	 */
	public static void clearEntryEntity(IFormView view,String entryName){
		// Every null along view, model, data entity and entry returns quietly, and an already
		// empty entry skips the view update.
		if(null == view){
			return;
		}
		IDataModel model = view.getModel();
		if(null == model){
			return;
		}

		DynamicObject dataEntity = model.getDataEntity(true);
		if(null == dataEntity){

			return;
		}
		DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryName);
		if(null == entrys || 0 == entrys.size()){

			return;
		}
		entrys.clear();

		view.updateView(entryName);


	}

	/**
	 * 设置实体明细数据
	 * @param view
	 * @param entryEntityName
	 * @param entryEntityDatas
	 */
	public static void setEntryEntity(IFormView view,String entryEntityName, List<Map<String, Object>> entryEntityDatas){
		// Clears the entry, then creates one row per input map up front. The row index advances
		// only for non-empty maps, so [m1, {}, m2] fills rows 0 and 1 and leaves row 2 blank. Each
		// map key must be a field of the entry.
		if(null == entryEntityDatas || entryEntityDatas.isEmpty()){
			return;
		}
		IDataModel model = view.getModel();
		if(null == model){
			return;
		}
		clearEntryEntity(view, entryEntityName);
		model.batchCreateNewEntryRow(entryEntityName, entryEntityDatas.size());
		int i = 0;
		Set<Entry<String, Object>> entrySet = null;
		Iterator<Entry<String, Object>> iterator = null;
		Entry<String, Object> entry = null;
		for(Map<String, Object> map : entryEntityDatas){
			if(null == map || map.isEmpty()){
				continue;
			}

			entrySet = map.entrySet();
			iterator = entrySet.iterator();

			while(iterator.hasNext()){
				entry = iterator.next();
				model.setValue(entry.getKey(), entry.getValue(), i);
			}
			i++;
		}
	}

	/**
	 * 根据实际的审批页面显示对应的页面 及 页面参数信息
	 * @param taskInfo
	 * @param PCShow
	 * @param view
	 * @return
	 */
	public static boolean jumpToRightPageForApproval(TaskInfo taskInfo,boolean PCShow,IFormView view){
		// Returns true only when it opened another page in place of this one. An existing
		// "initFormId" means this page is already the target of a jump, which stops a loop. The
		// target is the task's PC or mobile processing page.
		if(null == taskInfo || null == view){
			return false;
		}
		String formId = (String) view.getFormShowParameter().getCustomParam("initFormId");
		if(isNotEmpty(formId)){
			return false;
		}
		formId = view.getFormShowParameter().getFormId();
		String processingPage = null;
		if(PCShow){

			processingPage = taskInfo.getProcessingPage();
		}else{

			processingPage = taskInfo.getProcessingMobilePage();
		}
		Object type = view.getFormShowParameter().getCustomParam("type");
		String noJumpFormIds = "wf_msg_center, wf_moverlist_mob, wf_mobilemylist_mob, wf_mobilemyoverlist_mob";
		String parentFormId = view.getFormShowParameter().getParentFormId();
		// "botp_convertop".equals(processingPage) 判断是否为单据转换
		if(("botp_convertop".equals(processingPage)) || (isNotEmptyString(parentFormId) && noJumpFormIds.contains(parentFormId) && isNotEmptyString(type)
					&& !"toHandle".equals(type) && !"dynApply".equals(type))){
			return false;
		}else if("wf_approvalpage".equals(processingPage)){
			processingPage="wf_approvalpage_bac";
		}
		if(formId.equals(processingPage)){
			return false;
		}
		// These tests use String.contains on a comma-separated list, so a formId that is only a
		// substring of a listed id also matches.
		boolean userTaskNode = ("wf_approvalbill, wf_approvalbill_view, wf_approvalbillmob, wf_approvalbillmob_view").contains(formId);
		boolean auditTaskNode = ("wf_approvalpage_bac, wf_approvalpageview_bac, wf_approvalpagemobile_bac, wf_approvalmobileview_bac, wf_approvalpage_mob, wf_approvalpageview_mob").contains(formId);
		String category = taskInfo.getCategory();
		// A user task already on a user-task form stays. So does an audit task on an audit form
		// when the page cache marks it view-only.
		if((instanceofUserTaskOnly(category) && userTaskNode) || (instanceofAuditTask(category) && auditTaskNode && "true".equals(view.getPageCache().get(ONLYVIEW)))){
			return false;
		}
		FormShowParameter formShowParameter = null;
		ShowType showType = null;
		// PC reuses the current page id and shows the target inside the current form; mobile
		// replaces the home page.
		if(PCShow){
			formShowParameter = new FormShowParameter();
			showType = ShowType.InCurrentForm;
			formShowParameter.setPageId(view.getPageId());
		}else{
			formShowParameter = new MobileFormShowParameter();
			showType = ShowType.ReplaceHomePage;
		}
		formShowParameter.setFormId(processingPage);
		formShowParameter.getOpenStyle().setShowType(showType);
		Long taskId = taskInfo.getId();
		// All current params are copied first, then three are overridden. taskId falls back to the
		// process instance id. type keeps its value only for "view" pages and is "toHandle"
		// otherwise. initFormId records the page jumped from.
		formShowParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
		formShowParameter.setCustomParam("taskId", null == taskId ? taskInfo.getProcessInstanceId() : taskId);
		formShowParameter.setCustomParam("type", processingPage.contains("view") ? view.getFormShowParameter().getCustomParam("type") : "toHandle");
		formShowParameter.setCustomParam("initFormId", formId);
		formShowParameter.setParentFormId(parentFormId);
		formShowParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
		// The parent ids and close callback are inherited, so closing the new page returns to the
		// original caller.
		formShowParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
		// 添加插件查看统一处理审批前单据是否过期
		formShowParameter.addCustPlugin("kd.bos.workflow.autogonext.plugin.ApprovalBeforeClosedPlugin");
		view.showForm(formShowParameter);
		return true;
	}

	/**
	 * 获取终端信息
	 * @param view
	 * @param terminal
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getTerminalWay(IFormView view , String terminal){

		// Examples: "web" with no apptype stays "web". apptype "mcenter" keeps the given terminal.
		// apptype "abc" gives "mobile_abc". A non-web terminal without apptype gives
		// "mobile_other". A mobileMobFlag equal to the mobile list id gives "mobile". Empty params
		// return the terminal unchanged.
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		if(isEmptyForMap(customParams)){
			return terminal;
		}
		Object mobileMobFlag = customParams.get("mobileMobFlag");
		if(isNotEmptyString(mobileMobFlag) && WF_MOBILELIST_MOB.equalsIgnoreCase((String) mobileMobFlag)){
			return "mobile";
		}
		String appType = getApptype(customParams.get("apptype"));

		if("web".equalsIgnoreCase(terminal)){
			if(isEmptyString(appType)){
				return terminal;
			}
		}

		if("mcenter".equalsIgnoreCase(appType)){
			return terminal;
		}

		if(isNotEmptyString(appType)){
			terminal = String.format("mobile_%s", appType);
		}else{
			terminal = "mobile_other";
		}

		return terminal;
	}

	/**
	 * 根据不同的业务场景 执行不同插件中可能存在的扩展逻辑
	 * @param caseName
	 * @param obj
	 */
	public static Object executeApprovalSubPlugin(String caseName, Object... obj){
		// Finds the plugins registered under the interface name plus "." plus caseName, and the
		// first interface method named caseName. It invokes that method on each plugin with the
		// varargs array as arguments and returns the last result. A plugin that throws is logged,
		// and the previous plugin's result stays in place.
		final PluginProxy<IApprovalSubPlugin> pluginProxy = PluginProxy.create(IApprovalSubPlugin.class,IApprovalSubPlugin.class.getName() + "." + caseName);
		final List<IApprovalSubPlugin> plugins = pluginProxy.getPlugins();
		if(null == plugins || plugins.isEmpty()){
			logger.debug("executeApprovalSubPlugin is null.");
			return null;
		}
		Class<IApprovalSubPlugin> approvalSubPlugin = IApprovalSubPlugin.class;
		Method[] methods = approvalSubPlugin.getMethods();
		Method method = null;
		for (Method m : methods) {
			if (caseName.equals(m.getName())) {
				method = m;
				break;
			}
		}
		if (null == method) {
			return null;
		}
		Object result = null;
		Object resultForExecute = null;
		for (IApprovalSubPlugin plugin : plugins) {
			if (null == plugin) {
				continue;
			}
			try {
				resultForExecute = method.invoke(plugin, obj);
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			}
			// 取最后一个插件的执行结果
			 if (resultForExecute instanceof Boolean && (boolean) resultForExecute) {
				result = resultForExecute;
			} else {
				result = resultForExecute;
			}
		}
		return result;
	}

	/**
	 * 提交任务后由扩展插件决定是否关闭页面
	 * @return 扩展插件的执行结果
	 */
	public static boolean executeClosePageAfterSubmitTask(final boolean isPCShow, final Map<String, Object> customParams){
		// A null result means do not close. Any other result must be a Boolean, because it is cast
		// directly.
		logger.info("ApprovalPluginUtil executeApprovalSubPlugin begin.");
		Object closedPageByApprovalSubPlugin = executeApprovalSubPlugin("executeClosePageAfterSubmitTask",isPCShow,customParams);
		boolean result = null == closedPageByApprovalSubPlugin ? false : (boolean) closedPageByApprovalSubPlugin;
		logger.info("ApprovalPluginUtil executeApprovalSubPlugin end result: " + result);

		return result;
	}

	/**
	 * Passes a copy of the view's custom params with the view itself added under "formView".
	 */
	public static boolean executeClosePageAfterSubmitTask(boolean isPCShow, final IFormView view) {
		Map<String, Object> executeMap = new HashMap<>(10);
		executeMap.putAll(view.getFormShowParameter().getCustomParams());
		executeMap.put("formView",view);
		return executeClosePageAfterSubmitTask(isPCShow,executeMap);
	}

	/**
	 * 判断是否有没填写的必填项
	 * 
	 * @param view
	 * @param decisionOptionValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static boolean isRequiredValidatorSuccess(IFormView view,String decisionOptionValue) {
		// Validates only when the third "_and_" part of the decision value is "approve", or when
		// the value has fewer than three parts. For example, "a_and_b_and_reject" skips the check.
		// The cached must-input map is checked against the embedded bill's data; a non-null result
		// is shown and gives false.
		if (null == view) {
			return true;
		}
		IPageCache pageCache = view.getPageCache();
		if (null == pageCache) {
			return true;
		}

		if(null != decisionOptionValue && decisionOptionValue.split("_and_").length > 2
				&&  !"approve".equals(decisionOptionValue.split("_and_")[2])){
			return true;
		}

		String mustInputFieldInfoStr = pageCache.get("mustInputFieldInfoMap");
		if (isEmpty(mustInputFieldInfoStr)) {
			return true;
		}
		Map<String, String> mustInputFieldInfoMap = (Map<String, String>) SerializationUtils
				.fromJsonString(mustInputFieldInfoStr, Map.class);
		if (null == mustInputFieldInfoMap || mustInputFieldInfoMap.isEmpty()) {
			return true;
		}

		logger.debug(
				"ApprovalPluginUtil.isRequiredValidatorSuccess mustInputFieldInfoStr:" + mustInputFieldInfoStr);

		String entityNumber = pageCache.get("entitynumber");

		// billPageId must name an open bill view here, because its model is read directly.
		IFormView billView = view.getViewNoPlugin(pageCache.get("billPageId"));

		DynamicObject dataEntity = billView.getModel().getDataEntity(true);
		RequiredValidator requiredValidator = new RequiredValidator(entityNumber, dataEntity,
				mustInputFieldInfoMap);
		OperationResult operationResult = requiredValidator.validate();

		if (null == operationResult) {
			return true;
		}

		String title = ResManager.loadKDString("审批提交校验必录。", "RequiredValidator_5",
				"bos-wf-formplugin", new Object[] {});
		view.showOperationResult(operationResult, title);

		return false;
	}

	/**
	 * 判断从参数中获取的值是否符合预期
	 * @param customParams
	 * @param customParamKey
	 * @param expectValue
	 * @return
	 */
	public static boolean isExpectValueFromParams(Map<String, Object> customParams,String customParamKey,String expectValue){
		// True only when the key holds a non-empty value equal to expectValue; null or empty
		// params give false.
		if(null == customParams || customParams.isEmpty()){
			return false;
		}
		Object customParamValue = customParams.get(customParamKey);
		return isNotEmptyString(customParamValue) && expectValue.equals(customParamValue);
	}
	
	/**
	 * BIZ_OPERATION 操作返回结果处理
	 * @param result
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Boolean getResultForBillOperation(Object result, String operation, IFormView formView, String confirmCallBackClassName){
		// A null result or a non-map result means failure; the log line marks the non-map case.
		if(null == result){
			return Boolean.FALSE;
		}
		if(!(result instanceof Map)){
			logger.debug("the return value of [ApprovalPluginNew bill operation] is illegal.");
			return Boolean.FALSE;
		}
		Map<String, Object> resultMap = (Map<String, Object>) result;
		return validateOperationResult(resultMap,operation,formView,confirmCallBackClassName);
	}
	
	/**
	 * A result that does not deserialize to an OperationResult fails. A successful operation
	 * passes. Otherwise client actions that need the user return false and are sent to the client.
	 * The remaining error text is thrown as WFBizOperationException, unless only a warning
	 * occurred or no text was collected.
	 */
	private static Boolean validateOperationResult(Map<String, Object> resultMap,String operation,IFormView formView, String confirmCallBackClassName){
		// 获取返回结果值
		String operationResult = (String) resultMap.get("operationResult");
		Object objectResult = null;
		try {
			objectResult = DataEntitySerializer.deSerializerFromString(operationResult,
					OrmUtils.getDataEntityType(OperationResult.class));
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
		
		if (null == objectResult || !OperationResult.class.isInstance(objectResult)) {
			return Boolean.FALSE;
		}
		
		OperationResult ret = (OperationResult) objectResult;
		if(ret.isSuccess()){
			return Boolean.TRUE;
		}
		
		boolean validateActionResult = true;
		try {
			// An exception while inspecting the action results is only logged, and the default
			// true lets error processing continue.
			validateActionResult = isValidateActionResultSuccess(resultMap,operation,formView,confirmCallBackClassName);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
		if(!validateActionResult){
			return Boolean.FALSE;
		}
		StringBuilder sb = new StringBuilder();
		ErrorLevel errorLevel = null;
		boolean isRedError = false;
		boolean isYellowError = false;
		boolean isWarning = false;
		List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
		if (null != errs && !errs.isEmpty()) {
			for (IOperateInfo info : errs) {
				// Levels are re-read until a fatal error appears; after that every later message
				// is appended. Warnings count only while no text has been collected. Example: a
				// single Warning returns TRUE; Error then Warning throws with the error text.
				if (!isRedError) {
					if (info instanceof OperateErrorInfo) {
						errorLevel = ((OperateErrorInfo) info).getLevel();
						if (null != errorLevel) {
							isRedError = ErrorLevel.FatalError.getValue() == errorLevel.getValue();
							isYellowError = ErrorLevel.Error.getValue() == errorLevel.getValue();
							isWarning = 0 == sb.length() && ErrorLevel.Warning.getValue() == errorLevel.getValue();
						}
					}
				}

				if (!isRedError && !isYellowError) {
					continue;
				}
				sb.append(info.getMessage()).append(" ");
			}
		} else {
			// With no error entries, the operation's own message is used as an Error-level text.
			String cancelMsg = ret.getMessage();
			if (isNotEmpty(cancelMsg)) {
				sb.append(cancelMsg);
				errorLevel = ErrorLevel.Error;
				isYellowError = true;
			}
		}

		// 交互信息
		if (null != ret.getInteractionContext() && WfConfigurationUtil.isShowInteractionMessage()) {
			Object sMsg = ret.getInteractionContext().getSimpleMessage();
			if (WfUtils.isNotEmptyString(sMsg)) {
				sb.append(sMsg);
				errorLevel = ErrorLevel.Error;
				isRedError = true;
			}
		}

		if (isWarning) { // 返回为警告 后续执行审批操作
			return Boolean.TRUE;
		}
		if (0 != sb.length()) {
			// Full-width exclamation marks are turned into full stops, and the operation result is
			// attached so the client can show the details.
			final WFBizOperationException bizErr = new WFBizOperationException(null,
					WFErrorCode.businessBizOperationError(),
					new Object[] { sb.toString().replaceAll("！", "。"), errorLevel });
			bizErr.setOperationResult(ret);
			// 抛出异常信息前端会进行校验，并提示异常信息
			throw bizErr;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Scans the actions until it meets a showConfirm, showForm or ShowNotificationMsg. showConfirm
	 * registers a confirm callback under a fixed id and stamps that id on the first parameter.
	 * showForm sets this page as parent. A notification blocks only on mobile. A blocking action
	 * sends the whole list to the client and returns false.
	 */
	@SuppressWarnings("unchecked")
	private static boolean isValidateActionResultSuccess(Map<String, Object> resultMap,String operation,IFormView formView, String confirmCallBackClassName){
		// 获取ActionResult
		List<Object> actionResult = (List<Object>) resultMap.get("actionResult");
		if(null != actionResult && !actionResult.isEmpty()){
			boolean validateSuccess = true;
			final HashMap<String, Object> arg = new HashMap<>(2);
			for (Object actionResultObj : actionResult) {
				if (!(actionResultObj instanceof Map)) {
					continue;
				}
				// 如果带有showConfirm，交由前台确认框处理
				if ("showConfirm".equals(((Map<String, Object>) actionResultObj).get("a"))) {
					formView.getPageCache().put("confirmCallBackIdForValidator", operation);
					final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
							"confirmCallBackIdForValidator", confirmCallBackClassName);
					formView.getPageCache().put("ConfirmCallBackListener.confirmCallBackIdForValidator",
							SerializationUtils.toJsonString(confirmCallBacks));
					validateSuccess = false;
					((Map<String, Object>) ((List<Object>) ((Map<String, Object>) actionResultObj).get("p")).get(0)).put("id",
							"confirmCallBackIdForValidator");
					break;
				}
				
				if ("showForm".equals(((Map<String, Object>) actionResultObj).get("a"))) {
					validateSuccess = false;
					((Map<String, Object>) ((List<Object>) ((Map<String, Object>) actionResultObj).get("p")).get(0))
							.put("parentPageId", formView.getPageId());
					break;
				}
				if ("ShowNotificationMsg".equals(((Map<String, Object>) actionResultObj).get("a"))) {
					String pcShow = formView.getPageCache().get("isPCShow");
					if(null != pcShow && !Boolean.parseBoolean(pcShow)){
						validateSuccess = false;
					}
					break;
				}
			}
			if(!validateSuccess){
				arg.put("pageId", formView.getPageId());
				arg.put("actions", actionResult);
				((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction("sendDynamicFormAction",arg,"confirmOperationResult");
				return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * 审批默认必录项是否判断
	 * @param view
	 * @param controlKey
	 * @return
	 */
	public static boolean isMustInputForApprovalMsg(IFormView view,String controlKey){
		// A control that is not a TextEdit, or a field that is not multilingual text, counts as
		// required; only a multilingual text field reports its own setting.
		Control control = view.getControl(controlKey);
		if(!(control instanceof TextEdit)){
			return true;
		}
		TextEdit field = (TextEdit) control;
		IDataEntityProperty property = field.getProperty();
		if(!(property instanceof MuliLangTextProp)){
			return true;
		}

		return ((MuliLangTextProp) property).isMustInput();
	}

	/**
	 * When the task is delegated and the current user is not the trustee, it asks for confirmation
	 * under callBackId and does not run method; otherwise method runs at once.
	 */
	public static void showRecallDelegateConfirmPage(Long taskId, Runnable method, IFormView view, String callBackId) {
		if(TaskDelegateUtil.isContainDeleTaskAndNotTrustee(taskId, RequestContext.get().getCurrUserId())) {
			view.showConfirm(ResManager.loadKDString("此任务已经委托给他人，您处理时会收回受托人已做过的操作（如转交、协办、后加签），您确定要亲自处理吗？",
					"WorkflowTCDataPlugin_60", "bos-wf-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(callBackId));
		} else {
			method.run();
		}
	}

	/**
	 * 初始化签批控制
	 * @param view
	 */
	public static void initSignatureFP(IFormView view){
		// Decides PC or mobile from the show parameter and hands signature setup to
		// SignatureUtils.
		final boolean isPcShow = ApprovalPluginUtil.isPCShow(view.getFormShowParameter());
		SignatureUtils.initSignatureFP(view,isPcShow);
	};
	/**
	 * 初始化签批控制<br/>
	 * 拓展场景（有选项且需分别控制）
	 *
	 * @param view
	 * @param flexPanelApSignature 控制面板
	 * @param signatureField       签批字段
	 */
	public static void initSignatureFP(IFormView view, String flexPanelApSignature, String signatureField) {
		// Same as the one-argument version, but names the panel and signature field to control
		// separately.
		final boolean isPcShow = ApprovalPluginUtil.isPCShow(view.getFormShowParameter());
		SignatureUtils.initSignatureFP(view, isPcShow, flexPanelApSignature, signatureField);
	}

	/**
	 * 校验签字、不同意未录签字原因
	 * 
	 * @param view
	 * @param key
	 * @return true 校验有误，false 填写已校验通过
	 */
	public static boolean checkForceSignature(IFormView view, String key) {
		// A null value becomes "" before the check. A non-empty message from SignatureUtils is
		// shown as a tip and returns true, meaning the signature check failed.
		final Object auditSignatureObj = view.getModel().getValue(key);
		final String auditSignature = ObjectUtils.toString(auditSignatureObj);
		String info = SignatureUtils.checkForceSignature(view.getPageCache(), auditSignature);
		if (isNotEmptyString(info)) {
			view.showTipNotification(info);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
