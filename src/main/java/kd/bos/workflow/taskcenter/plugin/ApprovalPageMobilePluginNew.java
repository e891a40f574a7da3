/*
 * Drives the mobile detail page of a workflow approval task. On open it builds the task context,
 * decides between view mode and edit mode, and fills a mobile toolbar with dynamic buttons from
 * values the parent class keeps in the page cache. Every generated button key is joined into the
 * cached "btnkeys" list, and onGetControl, click and itemClick act only on keys found there.
 * Clicks open mobile sub-forms (deal page, reject page, user picker, feedback form) with
 * parameters copied from the cache. closedCallBack and confirmCallBack route their results by
 * action or callback id and finish by closing the page or switching it to view mode.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.events.LocateEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IMobFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.entity.MobileApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalMobilePageBUS;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.util.WfBOUtil;

/**
 * 移动端审批任务详情页面
 * 
 */
public class ApprovalPageMobilePluginNew extends ApprovalPluginNew implements TabSelectListener,IMobFormPlugin {
	private static final String APPROVAL_PAGE_MOBILE_PLUGIN_NEW_34 = "ApprovalPageMobilePluginNew_34";
	/**
	 * Toolbar panel made visible in both modes; its key is also passed to showPageForView after a
	 * task is finished, withdrawn or terminated.
	 */
	private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";
	/**
	 * Key of the mobile toolbar into which addDynamicApprovalButtonForMob renders the generated
	 * button settings.
	 */
	private static final String MTOOLBARAP = "mtoolbarap";
	private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";
	private static final String IMAGEAP_PHOTO = "imageap_photo";
	private static final String LABELAP_TITLE = "labelap_title";
	private static final String LABELAP_TITLE_POSITION = "labelap_title_position";
	private static final String LABELAP_REASON = "labelap_reason";
	private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";
	private static final String ENTRYENTITY = "entryentity";
	private static final String IMAGEAP_FEEDBACK = "imageap_feedback";
	private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";
	private static final String FEEDBACKMSG = "feedbackmsg";
	/**
	 * Hidden per-row fields of the feedback entry: the recall flag ("1" or "0"), which
	 * showFeedbackInfo fills for the current user's rows, and the feedback id, which
	 * showFeedbackRecallFunc reads back to delete a row.
	 */
	private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
	private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
	private static final String FEEDBACK_CREATORID = "creatorid";
	private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
	protected static final String USERF7CONTROL = "userf7control";
	private static final String TAB_FEEDBACK="tab_feedback";
	private static final String FEEDBACKMOBILE="wf_feedbackmobile";
	protected static final String WF_APPROVALDEALPAGEMOBILE="wf_approvaldealpagemobile";
	protected static final String WF_APPROVALREJECTMOBILE="wf_approvalrejectmobile";
	/**
	 * Always false on this page; it is written to the cache and the custom params as isPCShow and
	 * passed wherever the shared code takes a PC flag.
	 */
	public static final Boolean ISPCSHOWVALUE=Boolean.FALSE;
	protected static final String BTNTRANSFER="btntransfer";
	private static final String GROUPDISCUSS="groupdiscuss";
	private static final String REVIEWDISCUSS="reviewdiscuss";
	protected static final String BTNCOORDINATE="btncoordinate";
	protected static final String BTNCOORTRANSFER="btncoortransfer";
	/**
	 * Page-cache keys written by showUserF7PageByType and read back by showDealDataFromUserF7 when
	 * the user picker closes. The FROMMAIN and FROMDETAIL values record which flow opened the
	 * picker, and only FROMDETAIL can take the restricted-person branch.
	 */
	protected static final String SHOWPAGETYPE = "showPageType";
	protected static final String SHOWPAGETITLE = "showPageTitle";
	protected static final String SHOWUSERF7PAGE = "showUserF7Page";
	protected static final String SHOWUSERF7PAGEFROMWHERE = "showUserF7PageFromWhere";
	protected static final String SHOWUSERF7PAGEFROMMAIN = "showUserF7PageFromMain";
	protected static final String SHOWUSERF7PAGEFROMDETAIL = "showUserF7PageFromDetail";
	public static final String ENTRYENTITY_NEXTNODE_MOB = "entryentity_nextnode_mob";
	protected static final String NODENAME = "nodename";
	protected static final String APPROVAL_USERNAME="approval_username";
	
	private static final String MBARITEM_APPROVAL = "mbaritem_approval";
	private static final String MBARITEM_REJECT = "mbaritem_reject";
	/**
	 * Caption of the "more" bar item; initializeApprovalSetting caches it under
	 * "mbaritem_morename".
	 */
	private static final String MBARITEM_MORE_TITLE = "...";
	private static final String MBARITEM_MORE = "mbaritem_more";
	private static final String MBARITEM_COORDINATE = "mbaritem_coordinate";
	protected static final String BTNCIRCULATION = "btncirculation";
	private static final String BTNWITHDRAW = "btnwithdraw";
	protected static final String BTNREMINDER = "btnreminder";
	/**
	 * Page-cache key of the comma-joined list of every dynamic button key. The event handlers
	 * ignore any key that is not in this list.
	 */
	private static final String BTNKEYS = "btnkeys";
	private static final String CUSTOMPARAMS = "customParams";
	private static final String ADDFEEDBACKCALLBACK="addfeedbackcallback";
	protected static final String APPROVALBTN="approvalBtn";
	protected static final String GETNEXTNODEMAP="getNextNodeMap";
	protected static final String DECISION="decision";
	protected static final String ISFROMAPPROVALDEALPAGE="isFromApprovalDealPage";
	protected static final String FROMREJECTMOBILE="fromRejectMobile";
	protected static final String NODETEXT="nodetext";
	protected static final String WF_APPROVALMOBSUCCESS="wf_approvalmobsuccess";
	protected static final String SUCCESSINFO="successInfo";
	protected static final String SUCCESSDETAILINFO="successDetailInfo";
	/**
	 * Value the deal page returns when the user backs out; closedCallBack then leaves the page
	 * unchanged.
	 */
	protected static final String OPERATION_CANCEL="cancel";
	/**
	 * Used both as the cache key that holds the pending terminate decision string and as a confirm
	 * callback id that runs showSubmitTerminate.
	 */
	private static final String OPERATEFORTERMINATE="operateforterminate";
	private static final String FLEXPANEL_MOBILELIST = "flexpanel_mobilelist";
	/**
	 * Colour pairs for the bar items. Approve items use the theme-colour key, the not-approve
	 * items and the reminder use the pair cached as
	 * backColorForApprovalNot/forColorForApprovalNot, and the other dynamic items use the pair
	 * cached as backColorForDynBtn/forColorForDynBtn.
	 */
	private static final String BACKCOLORFORAPPROVAL = "themeColor";
	private static final String FORECOLORFORAPPROVAL = "#FFFFFF";
	private static final String BACKCOLORFORAPPROVALNOT = "#9AA1A5";
	private static final String FORECOLORFORAPPROVALNOT = "#FFFFFF";
	private static final String BACKCOLORFORDYNBTN = "#ffffff";
	private static final String FORECOLORFORDYNBTN = "#333333";
	/**
	 * Cache key of the JSON show parameter and the key of its nested custom-parameter map;
	 * showApprovalBtn and showCoordinateFunc read apptype, type and mobileMobFlag from that inner
	 * map.
	 */
	private static final String FORMSHOWPARAMETER = "FormShowParameter";
	private static final String CUSPARAMS = "CustomParams";
	protected static final String APPTYPE = "apptype";
	protected static final String MSGID = "msgId";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Delegates the pre-open setup to the parent and passes false as the PC flag.
		super.setPreOpenForm(e, Boolean.FALSE);
	}

	/*
	 * 初始化
	 * 
	 * @see kd.bos.workflow.taskcenter.plugin.TaskPluginBase#initialize()
	 */
	@Override
	public void initialize() {
		/* 初始化pc、mobile工作流相关参数 */
		getPageCache().put("isPCShow", ApprovalPageMobilePluginNew.ISPCSHOWVALUE.toString());
		// Wires the feedback label and the feedback recall button here. The dynamic toolbar
		// buttons get their listeners in onGetControl instead, because their keys come from the
		// cache.
		addClickListeners(LABELAP_ADDFEEDBACK, BTN_FEEDBACKRECALL);
		Tab tab = this.getControl("tabap");
		// Tab switches go to tabSelected, which loads the approval record tab and the feedback tab
		// on their first selection.
		tab.addTabSelectListener(this);
		initializeApprovalSetting();
	}

	/**
	 * Extends the parent's default settings with the mobile colour pairs, the "more" caption and a
	 * localized default reject caption, then writes the whole map into the page cache. The button
	 * builders below read these entries by key, for example "mbaritem_morename",
	 * "mbaritem_rejectname" and "backColorForDynBtn".
	 */
	private void initializeApprovalSetting() {
		Map<String, String> map = super.getApprovalDefaultSetting();
		map.put("backColorForApprovalNot", BACKCOLORFORAPPROVALNOT);
		map.put("forColorForApprovalNot", FORECOLORFORAPPROVALNOT);
		map.put("backColorForDynBtn",BACKCOLORFORDYNBTN);
		map.put("forColorForDynBtn",FORECOLORFORDYNBTN);
		map.put(MBARITEM_MORE + "name",MBARITEM_MORE_TITLE);
		 // 设置不同意的默认值
		map.put(MBARITEM_REJECT + "name", ResManager.loadKDString("不同意",
                "ApprovalPageMobilePluginNew_6", "bos-wf-formplugin", new Object[0]));
		super.setPageCacheForApprovalSetting(map);
	}

	public void afterMobilePageClose(EventObject e) {
		// Paired with the sendURLCommand call that afterCreateNewData makes for the task once the
		// page has loaded.
		super.releaseURLCommand();
	}

	/*
	 * 打开表单后事件。初始化页面内容
	 * 
	 * @see
	 * kd.bos.workflow.taskcenter.plugin.TaskPluginBase#afterCreateNewData(java.
	 * util.EventObject)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject evt) {
		// All setup runs inside one try block: an exception at any step skips the remaining steps
		// and goes to dealWithExceptionForInitial, and the visibility changes already made stay in
		// place.
		try {
			// The mobile list panel and the user picker control start hidden; nothing else in this
			// file makes them visible again.
			getView().setVisible(Boolean.FALSE, FLEXPANEL_MOBILELIST);
			getView().setVisible(Boolean.FALSE, USERF7CONTROL);
			// 是否隐藏附加说明页签
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			// Any non-empty hideTabFeedback custom parameter hides the feedback tab whatever the
			// configuration says; without it, WfConfigurationUtil.getShowTabFeedback decides.
			if (!WfUtils.isEmptyString(customParams.get("hideTabFeedback"))) {
				getView().setVisible(Boolean.FALSE, TAB_FEEDBACK);
			} else {
				getView().setVisible(WfConfigurationUtil.getShowTabFeedback(), TAB_FEEDBACK);
			}
			// Marks the params as mobile before the task context is built from the same map.
			customParams.put("isPCShow", ISPCSHOWVALUE);
			ApprovalPluginUtil.getTypeFromParams(customParams);
			TaskHandleContext context = getTaskInfoByParams(customParams);
			// When the helper reports that the task belongs on another page it handles the switch
			// itself, and this page stops here before any toolbar is built.
			boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(), ISPCSHOWVALUE, getView());
			if(jumpToRightPageForApproval){
				return;
			}
			// 加签驳回，进阅办的弹框提示信息
			if(context.getForceRejectTask()){//如果是被加签驳回的任务
				getView().showTipNotification(WFMultiLangConstants.getTaskIsForceRejectName());
			}
			// 显示仅查看状态
			Object showPageForView = customParams.get("showPageForView");
			// A true showPageForView parameter forces view mode. The context is flagged and
			// "onlyView" is cached, and showDetailPageByType reads that key to pick the read-only
			// toolbar.
			if(null != showPageForView && (Boolean)showPageForView){
				context.setOnlyView(Boolean.TRUE);
				getPageCache().put("onlyView", "true");
			}
			Boolean isTaskCoordinate = context.getTaskCoordinate();
			// Cached as "true" or "false" so that closedCallBack can later decide whether a
			// coordinate close should refresh the page, and so that the deal-page parameters can
			// carry it.
			getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());

			// 如果任务不存在
			if (!context.getTaskExist()) {
				// A task that no longer exists when queried still gets its read time recorded; the
				// other not-exist reasons skip the record.
				if ("taskNotExistReason_notExist"
						.equals(context.getTaskNotExistReason())) {
					// 当查询时任务也不存在了，走记录阅读日志流程
					ApprovalPluginUtil.callRecordReadTime(context, customParams);
				}
				// confirmCallBack sets notShowConfirmTips after a withdraw, so the not-exist
				// message does not appear twice. When shown, the message's callback
				// "callBack_withdraw" makes confirmCallBack close the page.
				String notShowConfirmTips = getPageCache().get("notShowConfirmTips");
				if (!Boolean.parseBoolean(notShowConfirmTips)) {
					String taskNotExistInfo = super.getTaskNotExistInfo(context
							.getTaskNotExistReason());
					getView().showMessage(taskNotExistInfo, MessageTypes.Default,
							new ConfirmCallBackListener("callBack_withdraw"));
				}
				return;
			}

			/* 加载单据页面 */
			loadBillPage(context);
			showDetailPageByType(getPageCache().get("tasktype"), context);
			showInitUserInfo();
			
			// 加载扩展菜单
			showMobileBillForExtendBtn(context);
			
			// releaseURLCommand in afterMobilePageClose is the counterpart of this call.
			sendURLCommand(context.getTask());
			// 显示操作区
			getView().setVisible(Boolean.TRUE, "flexpanel_audit");
			// 此方法内会判断是否需要记录阅读时间
			ApprovalPluginUtil.callRecordReadTime(context, customParams);
		} catch (Exception e) {
			super.dealWithExceptionForInitial(e);
		}
	}
	/** 
	 * 按钮展示状态
	 */
	private void showDetailPageByType(String type, TaskHandleContext context) {

		// Boolean.parseBoolean returns false for a missing value, so an absent onlyView or
		// fromHistory key means edit mode.
		Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
		Boolean fromHistory = Boolean.parseBoolean(getPageCache().get("fromHistory"));
		// 仅查看、已申请、历史待办或单据不存在时为查看状态
		if (onlyView || "applyed".equals(type)
				|| (fromHistory && "toHandle".equals(type))
				|| !Boolean.parseBoolean(getPageCache().get("isBillExist"))) {
			logger.debug("是查看状态");
			getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
		    getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);
			addDynamicButtonsInView(type, context);
		} else {
			// When isFromDingDing() is true and the flow element is not an AuditTask, a "toHandle"
			// task gets the "toApply" toolbar (withdraw process and reminder). The new type is
			// cached so that showConfirmFunc asks about revoking the process rather than
			// withdrawing a task.
			if (isFromDingDing() && !(AuditTask.class.isInstance(context.getFlowElement()))
					&& "toHandle".equals(type)) {
				type = "toApply";
				getPageCache().put("tasktype", type);
			}
			getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
            getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);
			// History entries skip setPageCacheForAudit; only live tasks call it before their
			// buttons are built.
			if (!fromHistory) {
				super.setPageCacheForAudit(context);
			}
			// 加载审批按钮
			addDynamicButtons(type, context.getTaskCoordinate(), context.getTaskId());
		}
	
	}
	
	/**
	 * Builds the read-only toolbar: an optional withdraw bar item, then the "more" bar item, whose
	 * dropdown holds the discussion entries, optional all-records, flow chart and optional
	 * pre-computation. count tracks the dropdown size and is cached as moreBtnNo. The toolbar is
	 * always rendered as type "applyed", whatever type the caller passes.
	 */
	private void addDynamicButtonsInView(String type, TaskHandleContext context) {
		ArrayList<ApprovalButtonSetting> settingList=new ArrayList<ApprovalButtonSetting>();
		StringBuilder btnkeys = new StringBuilder();
		int count=0;
		String backColor = getPageCache().get("backColorForDynBtn");
		String foreColor = getPageCache().get("forColorForDynBtn");
		Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
		// For an already handled coordinate task the withdraw check uses the current user; in
		// every other case it uses the cached assignee id.
		boolean showWithdraw = super.isShowWithdraw(getPageCache().get(
				"processInstanceId"), context.getTaskCoordinate() && "handled".equals(context.getType()) ? RequestContext.get().getUserId() : getPageCache().get("assigneeid"));

		// 如果是协办任务，只有被提问的人可以看到撤回按钮； 点未处理阅办时（即仅查看模式）不显示
		boolean participant = CoordinateRecordUtil.isParticipant(context.getTaskId(),
				RequestContext.get().getUserId(), "coordinate");
		// The onlyView flag read here comes from the show parameter, not the cache; when it is
		// true, withdraw is never offered.
		Object isCirculateTaskStr = getView().getFormShowParameter().getCustomParam("onlyView");
		boolean isCirculateTask = (null!=isCirculateTaskStr?Boolean.parseBoolean(isCirculateTaskStr.toString()):false);
		// Withdraw needs all four conditions: not an onlyView show parameter; either a coordinate
		// task where the user is a coordinate participant, or a mobile page of type "handled"; a
		// coordinate comment by the current user; and isShowWithdraw true.
		if(!isCirculateTask && ((context.getTaskCoordinate() && participant)
				// 已办按钮：移动端已办状态
				|| (!context.getPcShow() && "handled".equals(context.getType()))) 
				// 当被委托人有发表过评论才显示撤回按钮
				&& CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(),
						"coordinate")
				&& showWithdraw){
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList,btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,getPageCache().get("btnwithdrawname"),BTNWITHDRAW,backColor,foreColor);
		}
		/*设置群讨论*/
		count=addDynamicButtonsForMoreYunzhijiaDiscuss(btnkeys,settingList);
		
		/* 设置查看全部审批记录 按钮 */
		if(showAllApprovalRecord()){
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,"btnallapprovalrecord","btnallapprovalrecord", getPageCache().get("btnallapprovalrecord"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			count++;
		}
		/** 设置查看流程图按钮 */
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART,"btnviewflowchart", getPageCache().get("btnviewflowchartname"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		// The flow chart entry is unconditional, so moreBtnNo is at least 1 in view mode.
		count++;
		/*设置精算*/
		if(canShowPreComputerBtn()){
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR,"btnprecomputator", getPageCache().get("btnprecomputator"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			count++;
		}
		/* 更多 按钮 */
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList,btnkeys, null,getPageCache().get(MBARITEM_MORE + "name"),MBARITEM_MORE,backColor,foreColor);
		// 将设置的按钮内容个数保存到缓存中
		getPageCache().put("moreBtnNo", String.valueOf(count));
		super.addDynamicApprovalButtonForMob("applyed", settingList, btnkeys.toString(), MTOOLBARAP, BTNKEYS);
	}

	/**
	 * Builds the edit-mode toolbar by task type. An empty type or "toHandle" gets the "more" menu
	 * plus either the coordinate reply item or the decision buttons. "handled" gets an optional
	 * withdraw item plus the view-flow menu. "toApply" gets withdraw-process and reminder items
	 * while the process instance exists, plus the view-flow menu. Any other type renders an empty
	 * settings list.
	 */
	private void addDynamicButtons(String type, Boolean isTaskCoordinate, Long taskId) {
        
		ArrayList<ApprovalButtonSetting> settingList=new ArrayList<ApprovalButtonSetting>();
		String backColor = getPageCache().get("backColorForDynBtn");
		String foreColor = getPageCache().get("forColorForDynBtn");
		StringBuilder btnkeys = new StringBuilder();
		if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
			// 设置更多按钮及更多内容
			addDynamicButtonsForMore(btnkeys, backColor, foreColor, isTaskCoordinate, settingList);
			// A coordinate task gets one theme-coloured reply item instead of the decisions;
			// clicking it leads to showCoordinateFunc through click.
			if(isTaskCoordinate){	
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE,getPageCache().get("mbaritem_coordinatename"), MBARITEM_COORDINATE,
						BACKCOLORFORAPPROVAL, FORECOLORFORAPPROVAL);
			}else{
				// 添加审批决策按钮
				addDynamicButtonsForDecision(btnkeys,settingList);
			}
		} else if ("handled".equals(type)) {
			// 是否显示撤回任务
			if (super.isShowWithdraw(getPageCache().get("processInstanceId"),
					getPageCache().get("assigneeid"))) {
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,getPageCache().get("btnwithdrawname"), BTNWITHDRAW,backColor,foreColor);
			}	
			// 设置查看流程图按钮 更多内的各个按钮	
			addDynamicMoreButtonsForViewFlow(btnkeys,backColor,foreColor,settingList);
		} else if ("toApply".equals(type)) {
			// Without a cached process instance id, or when getProcessInstance returns null,
			// neither withdraw nor reminder is offered; only the view-flow menu is added.
			String processInstanceId = getPageCache().get("processInstanceId");

			// 撤销流程、催办提醒
			if (WfUtils.isNotEmpty(processInstanceId)) {
				// 查询流程实例
				ExecutionEntity entity = getRuntimeService().getProcessInstance(Long.valueOf(processInstanceId));
				if (entity != null) {
					// 撤销流程
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList,btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
							getPageCache().get("btnwithdrawprocessname"), BTNWITHDRAW,backColor,foreColor);
					
					String backColorForApprovalNot = getPageCache().get("backColorForApprovalNot");
					String foreColorForApprovalNot = getPageCache().get("forColorForApprovalNot");
					// 催办提醒
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList,btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REMINDER,
							getPageCache().get("btnremindername"), BTNREMINDER,backColorForApprovalNot,foreColorForApprovalNot);
				}
			}
			// 设置查看流程图按钮 更多内的各个按钮
			addDynamicMoreButtonsForViewFlow(btnkeys,backColor,foreColor,settingList);
		}
		super.addDynamicApprovalButtonForMob(type, settingList,  btnkeys.toString(),MTOOLBARAP, BTNKEYS);
	}
	
	/**
	 * Turns the cached decisionsInfoMap JSON into approve and not-approve buttons. When
	 * decisionIsMore marks a side as having several decisions, one parent bar item
	 * (mbaritem_approval or mbaritem_reject) is added and each decision becomes a dropdown entry
	 * under it. Otherwise each decision becomes its own bar item, keyed by its audit number.
	 */
	@SuppressWarnings("unchecked")
	private void addDynamicButtonsForDecision(StringBuilder btnkeys,ArrayList<ApprovalButtonSetting> settingList) {
		ArrayList<ApprovalButtonSetting> settingListApp=new ArrayList<ApprovalButtonSetting>(1);
		ArrayList<ApprovalButtonSetting> settingListNotApp=new ArrayList<ApprovalButtonSetting>(1);
		// 取出审批决策信息
		Map<String, Object> decisionsInfoMap = (Map<String, Object>) SerializationUtils
				.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String, Object>> decisionList = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
		// A missing or empty decision list adds no buttons and leaves settingList unchanged.
		if (null == decisionList || decisionList.isEmpty()) {
			return ;
		}
		String backColorForApprovalNot = getPageCache().get("backColorForApprovalNot");
		String foreColorForApprovalNot = getPageCache().get("forColorForApprovalNot");

		Map<String, Boolean> decisionIsMore = (Map<String, Boolean>) decisionsInfoMap.get("decisionIsMore");
		// Both flags are unboxed by the if tests below, so decisionIsMore must carry
		// decisionApprovalMore and decisionNotApprovalMore.
		Boolean decisionApprovalMore = decisionIsMore.get("decisionApprovalMore");
		Boolean decisionNotApprovalMore = decisionIsMore.get("decisionNotApprovalMore");
		// 审批
		if (decisionApprovalMore) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListApp, btnkeys,
					ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_APPROVE,getPageCache().get(MBARITEM_APPROVAL + "name"),
					MBARITEM_APPROVAL, BACKCOLORFORAPPROVAL,
					FORECOLORFORAPPROVAL);
		}
		// 不同意、驳回、终止、强制驳回
		if (decisionNotApprovalMore) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListNotApp, btnkeys,
					ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_REJECT,getPageCache().get(MBARITEM_REJECT + "name"),
					MBARITEM_REJECT, backColorForApprovalNot,foreColorForApprovalNot);
		}

		String decision = null;
		String auditName = null;
		String auditNumber = null;
		String auditType = null;
		// 遍历决策项
		for (Map<String, Object> decisionItem : decisionList) {
			// Each value has the form name_and_number_and_type, where the literal text "null"
			// means absent. For example, "Agree_and_A01_and_approve" gives the name Agree, the
			// number A01 and the type approve.
			decision = (String) decisionItem.get("approvaldecisionvalue");
			auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
			auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
			auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
			
			// Types other than approve, reject, terminate and forceReject add no button.
			if ("approve".equals(auditType)) {
				// 如果审批多于一条，设置成更多
				if (decisionApprovalMore) {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingListApp, btnkeys, MBARITEM_APPROVAL,	auditType, auditNumber, auditName, null);
				} else {
					// 如果审批只有一条，不设置成更多
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListApp, btnkeys, 
							auditType, auditName, auditNumber, BACKCOLORFORAPPROVAL, FORECOLORFORAPPROVAL);
				}
			} else if ("reject".equals(auditType)
					|| "terminate".equals(auditType)
					||"forceReject".equals(auditType)) {
				// 如果不同意多于一条，设置成更多
				if (decisionNotApprovalMore) {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingListNotApp, btnkeys,MBARITEM_REJECT, auditType, auditNumber,auditName, null);
				} else {
					// 如果不同意只有一条，不设置成更多
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListNotApp, btnkeys,
							auditType, auditName, auditNumber, backColorForApprovalNot,
							foreColorForApprovalNot);
				}
			}
		}
		// Not-approve settings are appended before approve settings, so the reject side comes
		// first in the toolbar order.
		if(!settingListNotApp.isEmpty()){
			settingList.addAll(settingListNotApp);
		}
		if(!settingListApp.isEmpty()){
			settingList.addAll(settingListApp);
		}
	}

	
	/**
	 * Fills the "more" dropdown of a pending task and caches its entry count as moreBtnNo. The
	 * parent bar item goes in first, then entries gated by cache flags. A manual suspension blocks
	 * transfer, coordinate, coordinate transfer and add-sign, but not circulation, the flow chart,
	 * pre-computation or all-records.
	 */
	private void addDynamicButtonsForMore(StringBuilder btnkeys, String backColor, String foreColor,
			Boolean isTaskCoordinate,ArrayList<ApprovalButtonSetting> settingList) {
		/*构造更多*/
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList,btnkeys, null,getPageCache().get(MBARITEM_MORE + "name"),MBARITEM_MORE,backColor,foreColor);

		//是否是手工挂起
		Boolean manualSuspend = Boolean.parseBoolean(getPageCache().get("manualSuspend"));
		// 更多中的按钮个数
		int moreBtnNo = 0;
		
		//扩展按钮
		if (AuditTask.class.isInstance(this.getAuditTaskElements())) {
			Integer extendBtnsCount = addDynamicButtonsForMoreExtendBtns(btnkeys,settingList);
			moreBtnNo += extendBtnsCount;
		}
		
		// 协办状态的任务不能转交
		if (!isTaskCoordinate) {
			
			//设置讨论，评论
			int count=addDynamicButtonsForMoreYunzhijiaDiscuss(btnkeys,settingList);
			moreBtnNo += count;
			
			//转交
			Boolean btntransferVisible=Boolean.parseBoolean(getPageCache().get(BTNTRANSFER));
			if(btntransferVisible && !manualSuspend){
				ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_TRANSFER,BTNTRANSFER, getPageCache().get("btntransfername"),PictureResourceEnum.MOBILE_TRANSFER.getValue());
				moreBtnNo++;
			}
		}

		//传阅
		if (Boolean.parseBoolean(getPageCache().get(BTNCIRCULATION))) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_CIRCULATION,BTNCIRCULATION, getPageCache().get("btncirculationname"),PictureResourceEnum.MOBILE_TRANSFER.getValue());
			moreBtnNo++;
		}


		// 控制是否显示协办功能，协办任务显示协办转交
		if (Boolean.parseBoolean(getPageCache().get(BTNCOORDINATE)) && !isTaskCoordinate && !manualSuspend) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE,BTNCOORDINATE, getPageCache().get("btncoordinatename"),PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		} else if (Boolean.parseBoolean(getPageCache().get("isAllowTransfer")) && isTaskCoordinate && !manualSuspend) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORTRANSFER,BTNCOORTRANSFER, getPageCache().get("btncoordinatetransfername"),PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		}
		
		//加签按钮
		Boolean isAllowAddSign = Boolean.parseBoolean(getPageCache().get("allowaddsign"));
		if (isAllowAddSign && !isTaskCoordinate && !manualSuspend) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ADDSIGN,"btnaddsign", getPageCache().get("btnaddsignname"),PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		}
		
		/** 设置查看流程图按钮 */
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART,"btnviewflowchart", getPageCache().get("btnviewflowchartname"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		// The flow chart entry is always added, so moreBtnNo is at least 1 here too.
		moreBtnNo++;
	/*设置精算*/
		if(canShowPreComputerBtn()){
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR,"btnprecomputator", getPageCache().get("btnprecomputator"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		/*设置查看全部审批记录*/
		if(showAllApprovalRecord()){
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ALL_APPROVAL_RECORD,"btnallapprovalrecord", getPageCache().get("btnallapprovalrecord"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		// 将设置的按钮内容个数保存到缓存中
		getPageCache().put("moreBtnNo", String.valueOf(moreBtnNo));
	}
/**
 * 添加更多动态按钮
 * 群讨论和评论
 * @param btnkeys
 * @param settingList
 * @return
 */
	private int addDynamicButtonsForMoreYunzhijiaDiscuss(StringBuilder btnkeys,
			ArrayList<ApprovalButtonSetting> settingList) {
		// Returns the number of entries added: 0 when the feature is disabled or hidden, 1 (group
		// discussion only) when isYunzhijiaTask is not "true", and 2 when review discussion is
		// added as well.
		if (WfConfigurationUtil.isYunzhijiaEnable() && !super.isHideYzj() && !super.isHideDiscuess()) {
			int moreBtnNo=0;
			// 群讨论
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_GROUPDISCUSS,GROUPDISCUSS, getPageCache().get("groupdiscussname"),PictureResourceEnum.MOBILE_DISCUSS.getValue());
			moreBtnNo++;
			//是否云之家任务
			boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
			if (!isYunzhijiaTask) {
				return moreBtnNo;
			}
			// 评审讨论
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REVIEWDISCUSS,REVIEWDISCUSS, getPageCache().get("reviewdiscussname"),PictureResourceEnum.MOBILE_DISCUSS.getValue());
			moreBtnNo++;
			return moreBtnNo;
		}
		return 0;
	}

	/**
	 * 添加扩展动态按钮
	 * @param btnkeys
	 * @param settingList
	 * @return
	 */
	private Integer addDynamicButtonsForMoreExtendBtns(StringBuilder btnkeys,
			ArrayList<ApprovalButtonSetting> settingList) {
		// 处理扩展按钮
		Integer extendBtnsCount=0;
		// Returns how many extend buttons went into the "more" dropdown; every early return
		// reports 0.
		String formkey=getPageCache().get("realFormKey");
		// Form keys ending in "&mfm" never get extend buttons.
		if (formkey.endsWith("&mfm")){
			return extendBtnsCount;
		}
		// Summary form keys, those ending in "$" or containing "billSummary", get extend buttons
		// only when getMBillSummaryIsSupportExtendBtns allows it.
		if(!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()&& WfUtils.isNotEmpty(formkey)&& (formkey.endsWith("$")||formkey.contains("billSummary"))){
			return extendBtnsCount;
		}
		String btnImgUrl = null;
		String isShowExtendBtns = getPageCache().get("showExtbtns");
		// A missing showExtbtns entry counts as allowed; only a cached value other than "true"
		// stops here.
		if (null != isShowExtendBtns && !Boolean.parseBoolean(isShowExtendBtns)) {
			return extendBtnsCount;
		}
		List<ExtendBtn> extendBtns = super
				.getExtendBtns();
		if (null != extendBtns && 0 != extendBtns.size()) {
			for (ExtendBtn extendBtn : extendBtns) {
				// Buttons whose display type is "pc" are left out; any other display type,
				// including null, is added as a dropdown entry under "more".
				if (!"pc".equals(extendBtn.getDisplayType())) {
					// 这里把扩展按钮的内容也添加到更多动态工具条中。
					btnImgUrl = extendBtn.getBtnImgUrl();
					ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(
							settingList,btnkeys, MBARITEM_MORE,extendBtn.getOperationNumber(),
							extendBtn.getOperationNumber(), extendBtn.getBtnName(),
							WfUtils.isNotEmpty(btnImgUrl) ? btnImgUrl : PictureResourceEnum.MOBILE_GENERAL_FUNCTION
									.getValue());
					extendBtnsCount++;
				}
			}
		}
		return extendBtnsCount;
	}

	/**
	 * Attaches this plugin as click and item-click listener to the controls of the cached dynamic
	 * keys, creating a bare Button with the key when the framework supplies none. Keys not in
	 * btnkeys, or a missing list, are left to the default handling.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		if(null == e){
			return;
		}
		String key = e.getKey();
		String btnkeys = getPageCache().get(BTNKEYS);
		// The membership test is a substring test on the comma-joined key list.
		if (null == btnkeys || !btnkeys.contains(key)) {
			return;
		}
		Button btn = (Button) e.getControl();
		if(null == btn){
			btn = new Button();
			btn.setKey(key);
			e.setControl(btn);
		}
	    btn.addClickListener(this);
	    btn.addItemClickListener(this);
	}
	/*
	 * 下拉事件处理
	 * 
	 * @see kd.bos.form.control.events.ItemClickListener#itemClick(kd.bos.form.
	 * control.events.ItemClickEvent)
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// 1.取得id并转换为小写
		String id = evt.getItemKey().toLowerCase();
		// Dropdown entries arrive here with lower-cased keys. Known keys open the user picker,
		// discussion, flow chart, pre-computation, all-records or add-sign pages. Any other key
		// with a Button source is either an extend button under "more" or a decision entry, which
		// must pass the permission, signature and delegate-recall steps before showApprovalBtn
		// runs.
		logger.info("ApprovalPageMobilePluginNew.itemClick 事件："+id);
		// 2.该id需包含在动态按钮的id中
		String btnkeys = getPageCache().get(BTNKEYS);
		if (null == btnkeys || !btnkeys.contains(id)) {
			// 如果不是标准菜单上的动作，不处理。
			return;
		}
		
		// A disabled account stops every action here, before any key-specific check.
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			getView().showTipNotification(
					ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56",
							"bos-wf-formplugin", new Object[0]));
			return;
		}
		CloseCallBack callBack = null;
		//加签/转交/协办前校验能否操作
		if (BTNTRANSFER.equals(id) || BTNCOORDINATE.equals(id)|| "btnaddsign".equals(id)) {
			if(!super.canDoOperation("wf_participant", true)){
				return;
			}
		}
		switch (id) {
        case BTNCIRCULATION:
        	// 3.返回一个closeCallBack
        	callBack = new CloseCallBack(this, "showUserF7PageFromMain");
        	this.showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(), "showUserF7PageFromMain", null, callBack);
        	break;
        case BTNTRANSFER:
        	// The callback id "tranDeleTaskRecall" matches the confirmCallBack branch that opens
        	// the same transfer picker after a Yes, so both routes reach showUserF7PageByType with
        	// identical arguments.
        	ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.parseLong(getPageCache().get("taskid")), () -> {
        		this.showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), "showUserF7PageFromMain", null,
        				new CloseCallBack(this, "showUserF7PageFromMain"));
        	}, getView(), "tranDeleTaskRecall");
			break;
		case BTNCOORDINATE:
			ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.parseLong(getPageCache().get("taskid")), () -> {
				this.showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(),
						"showUserF7PageFromMain", null, new CloseCallBack(this, "showUserF7PageFromMain"));
			}, getView(), "cooDeleTaskRecall");
			break;
		case BTNCOORTRANSFER:
			 // 协办转交
			callBack = new CloseCallBack(this, "showUserF7PageFromMain");
        	// Coordinate transfer reuses the coordinate audit type with the co-transfer caption,
        	// so the deal page later receives audittype_coordinate and passes through
        	// showValidateCoordinate.
        	this.showUserF7PageByType("audittype_coordinate",WFMultiLangConstants.getCoTransferName(),"showUserF7PageFromMain",null, callBack);
			break;
		case GROUPDISCUSS:
			// 群讨论
			super.showGroupDiscussFunc();
			break;
		case REVIEWDISCUSS:
			// 评审讨论
			super.showReviewDiscussFunc();
			break;
		case "btnviewflowchart":
			//查看流程图
			showViewFlowChartFunc();
			break;
		case "btnprecomputator":
			//支持精算
			showViewPreComputatorFunc();
			break;
		case "btnallapprovalrecord": {
			// 查看全部的审批记录
			MobileApprovalRecordParam param = buildAllApprovalRecord(super.isHideYzj(), false);
			showAllApprovalRecordPage(param);
			break;
		}
		case "btnaddsign":
			ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf(getPageCache().get("taskid")), () -> {
				showAddSignPageMobile();
			}, getView(), "addsignDeleTaskRecall");
			break;
		default:
			// 扩展按钮或审批决策按钮
			Object source = evt.getSource();
			if (Button.class.isInstance(source)) {
				if (MBARITEM_MORE.equals(((Button)source).getKey())) {
					super.showExtenBtns(id);
					return ;
				}
				if(!super.canDoOperation("wf_participant", true)){
					return;
				}
				if(this.needDoSign()) {
					// 需要签名
					return;
				}
				// Caches the key so that the "submitDeleTaskRecall" branch of confirmCallBack can
				// call showApprovalBtn with it after the user confirms the recall.
				getPageCache().put("submitDeleTaskRecall_auditNumber",id);
				logger.info(String.format("itemClick default approvalTypeKey is %s", id));
				// 委托任务先确认收回，再打开审批页面
				ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf(getPageCache().get("taskid")), () -> {
					showApprovalBtn(id, null);
				}, getView(), "submitDeleTaskRecall");
				break;
			}
		}
	}
	
	/*
	 * 按钮事件处理
	 * 
	 * @see kd.bos.form.control.events.ClickListener#click(kd.bos.form.control.
	 * events.ClickEvent)
	 */
	@Override
	public void click(EventObject evt) {
		// 1.返回key,并转换为小写
		Button btn = (Button) evt.getSource();
		// auditNumber keeps the key's original case because showApprovalBtn looks up the cache
		// entry auditNumber + "mobMode"; id is lower-cased only for matching against the
		// lower-case constants.
		String auditNumber = btn.getKey();
		logger.info("ApprovalPageMobilePluginNew.click 事件："+auditNumber);
		String id = btn.getKey().toLowerCase();
		// 2.只处理动态按钮及附加说明按钮
		String btnkeys = getPageCache().get(BTNKEYS);
		StringBuilder btnKeys = new StringBuilder();
		// The feedback label and the recall button are not in btnkeys, so their keys are appended
		// before the substring test. When btnkeys is absent, the joined string starts with the
		// text "null".
		btnKeys.append(btnkeys).append(",").append(LABELAP_ADDFEEDBACK).append(",").append(BTN_FEEDBACKRECALL);
		if(!btnKeys.toString().contains(id)){
			return;
		}
		
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			getView().showTipNotification(
					ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56",
							"bos-wf-formplugin", new Object[0]));
			return;
		}
		
		switch (id) {
		case LABELAP_ADDFEEDBACK:
			this.showAddFeedbackClickHandler();
			break;
		case BTN_FEEDBACKRECALL:
			this.showFeedbackRecallFunc();
			break;
		case BTNWITHDRAW:
			showConfirmFunc(BTNWITHDRAW);
			break;
		case BTNREMINDER:
			showConfirmFunc(BTNREMINDER);
			break;
		case MBARITEM_COORDINATE:
			// The coordinate reply needs the same wf_participant check as the decisions.
			if(!super.canDoOperation("wf_participant", true)){
				return;
			}
			showCoordinateFunc();
			break;
		case "btnviewflowchart":
			//查看流程图
			showViewFlowChartFunc();
			break;
		case "btnprecomputator":
			//支持精算
			showViewPreComputatorFunc();
			break;
		// Any other listed key is a single decision bar item: the permission check, then the
		// signature check, then the cached key and the delegate-recall step before
		// showApprovalBtn.
		default:
			if(!super.canDoOperation("wf_participant", true)){
				return;
			}
			if(this.needDoSign()) {
				// 需要签名
				return;
			}
			getView().getPageCache().put("submitDeleTaskRecall_auditNumber",auditNumber);
			// 委托任务先确认收回，再打开审批页面
			ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf(getPageCache().get("taskid")), () -> {
				showApprovalBtn(auditNumber, null);
			}, getView(), "submitDeleTaskRecall");
		}
	}

	@SuppressWarnings("unchecked")
	private void showCoordinateFunc(){
		// Replies to a coordinate request. After the required-field check and two existence checks
		// (the wf_task row and its coordinate record), opens the deal page floating with audit
		// type "audittype_coordinaterp". Closing that page returns to closedCallBack with the
		// action id mbaritem_coordinate.
		boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(getView(),null);
		if (!requiredValidatorSuccess) {
			return ;
		}
		// 判断任务是否存在
		String taskId = getPageCache().get("taskid");
		boolean exists = WfBOUtil.existByORM("wf_task", taskId) ;
		if (!exists) {
			getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPageMobilePluginNew_27", "bos-wf-formplugin", new Object[0]));
			return;
		}
		// The task row can still exist after its coordinate record is gone; both cases show the
		// same already-handled tip.
		exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskId));
		// 协办任务记录是否存在
		if (!exists) {
			getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPageMobilePluginNew_27", "bos-wf-formplugin", new Object[0]));
			return;
		}
		
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("taskid",taskId);
		customParam.put("auditType", "audittype_coordinaterp");
		customParam.put("nodetext", getCurrentNodeText());
		customParam.put("processDefinitionId", getPageCache().get("processDefinitionId"));
		customParam.put("processInstanceId", getPageCache().get("processInstanceId"));
		customParam.put("taskdefinitionkey", getPageCache().get("taskdefinitionkey"));
		customParam.put("realFormKey", getPageCache().get("realFormKey"));
		customParam.put("billPageId", getPageCache().get("billPageId"));
		customParam.put("businesskey",getPageCache().get("businesskey"));
		customParam.put("isPCShow",getPageCache().get("isPCShow"));
        //获取前台参数
        String formShowParameter = getPageCache().get(FORMSHOWPARAMETER);
        if(WfUtils.isNotEmpty(formShowParameter)){
            // apptype is read from the CustomParams map nested in the cached FormShowParameter
            // JSON, and only when that entry is present.
            Map<String,Map<String,String>> mapData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(formShowParameter,Map.class);
            String apptype = mapData.get(CUSPARAMS).get(APPTYPE);
            customParam.put(APPTYPE,apptype);
        }
        //添加值至cp中
        initBillSummaryBillInfo(customParam);
		 // 发起协办，跳到 审批处理页
		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating,
				WF_APPROVALDEALPAGEMOBILE, customParam,
				String.format(ResManager
						.loadKDString("进行%s", "ApprovalPageMobilePluginNew_14",
								"bos-wf-formplugin", new Object[0]),
						WfConfigurationUtil.getCoordinateName()),
				getPluginName(), MBARITEM_COORDINATE,getView());
	}
	
	/**
	 * Asks Yes/No before withdraw or reminder and uses the button key as the callback id for
	 * confirmCallBack. The withdraw wording depends on tasktype: "toApply" asks to revoke the
	 * process, any other type asks to withdraw the task. Any other btnName leaves the title null.
	 */
	private void showConfirmFunc(String btnName) {
		// 弹出确认框
		String title = null;
		
		if(BTNWITHDRAW.equals(btnName)){
			if("toApply".equals(getPageCache().get("tasktype"))){
				title = ResManager.loadKDString("确定要撤销流程吗？", "ApprovalPageMobilePluginNew_13", "bos-wf-formplugin", new Object[0]);
			}else{
				title = ResManager.loadKDString("确定要撤回任务吗？", "ApprovalPageMobilePluginNew_11", "bos-wf-formplugin", new Object[0]);
			}
		}
		else if(BTNREMINDER.equals(btnName)){
			title = String.format(ResManager.loadKDString("确认要“%s”吗？", "ApprovalPageMobilePluginNew_12", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getUrgeName());
		}
		getView().showConfirm(title, MessageBoxOptions.YesNo,new ConfirmCallBackListener(btnName));
	}
	
	/**
	 * 催办提醒
	 */
	private void showReminderFunc(){
		//1.获取流程实例id
		Long executionId = Long.valueOf(getPageCache().get("processInstanceId"));
		//2.取出情况
		Map<String,Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""), "query");
		//3.判断是否存在message
		Object message = returnInfo.get("message");
		// A non-empty message from the reminder query means it cannot proceed and is shown as an
		// error. Otherwise the bookkeeping keys are removed, getReminderData takes each remaining
		// value as one user map, and that list opens the reminder deal page under the configured
		// urge caption.
		if(!WfUtils.isEmptyString(message)){
			//4.直接返回前台
			this.getView().showErrorNotification(message.toString());
		}else{
			//4.构造返回数据弹出User页面
			returnInfo.remove("message");
			returnInfo.remove("allUserIdList");
			returnInfo.remove("allUserName");
			returnInfo.remove("validUserName");
			returnInfo.remove("procInstId");
			returnInfo.remove("displayTask");
			List<Map<String, Object>> returnDataList = getReminderData(returnInfo);
			this.showDealPageInfoForUserF7(returnDataList, "audittype_reminder", WfConfigurationUtil.getUrgeName());
		}
	}
	
	  /* 取出返回的内容，得到返回以后的数据。*/
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> getReminderData(Map<String, Object> returnInfo) {
		// Collects the map's values into a list, casting each one to Map. A null or empty input
		// yields a new empty list, never null.
		List<Map<String, Object>> returnDataList = null;
		if(WfUtils.isNotEmptyForMap(returnInfo)){
			returnDataList = new ArrayList<Map<String,Object>>(returnInfo.size());
			 Set<Map.Entry<String, Object>> infoSet = returnInfo.entrySet();
			if(null != infoSet){
				for(Map.Entry<String, Object> entry : returnInfo.entrySet()){
					returnDataList.add((Map<String, Object>)entry.getValue());
				}
			}
			
		}
		
		 if(WfUtils.isEmptyForCollection(returnDataList)){
			returnDataList = new ArrayList<Map<String,Object>>();
		}
		return returnDataList;
	}
	
	/**根据返回的userList重新封装内容
	   * @param returnUserIds
	   * @param type
	 * @return
	 */
	protected List<Map<String,Object>> getReturnDataListFromUserF7(List<Object> returnUserIds, String type){
		// Turns picked user ids into deal-page rows. For type "approve" each user gets its own
		// row. For other types all users fold into one row with comma-joined ids and names and the
		// first resolved user's avatar; ids 11 and 12 named A and B give "11,12" and "A,B". Ids
		// that are not Long, or that have no user info, are skipped.
		List<Map<String,Object>> returnDataList = new ArrayList<Map<String,Object>>();
		Map<String,Object> returnDataMap = null;
		Map<String,Object> userInfo = null;
		String showUserAvatar = null;
  		Long userId = null;
  		Object userName = null;
  		StringBuilder showUserUserId = new StringBuilder();
  		StringBuilder showUserUserName = new StringBuilder();
  		for(Object returnId : returnUserIds){
  			//返回的id肯定是long类型，但是这里保险点，再次验证一下。
  			if(returnId instanceof Long){
  				userId = (Long)returnId;
  				userInfo = TaskUtils.getUserInfo(userId);
  				logger.info("showUserF7PageByType--endSelectEventListener--userInfo:          " + userInfo);
  				if(null != userInfo){
  					if(null == showUserAvatar){
  						// Only the first resolved user's avatar is kept for the folded row.
  						showUserAvatar = userInfo.get("avatar").toString();
  					}
  					userName = userInfo.get("username");
  					if("approve".equals(type)){
  						 returnDataMap = new HashMap<String, Object>();
  						 returnDataMap.put("returnDataUserId", userId);
  						 returnDataMap.put("returnDataUserName", userName);
  						 returnDataList.add(returnDataMap);
  	  				}else{
  						showUserUserId.append(userId).append(',');
  						showUserUserName.append(userName).append(',');
  	  				}
  				}
  			}
  		}
  		// The trailing comma is cut with substring, so the non-approve path needs at least one
  		// user with info.
  		if("approve".equals(type)){
  			return returnDataList;
  		}else{
  			returnDataMap = new HashMap<String, Object>();
      		returnDataMap.put("avatar", showUserAvatar);
      		returnDataMap.put("returnDataUserId", showUserUserId
  					.substring(0, showUserUserId.length() - 1));
  			returnDataMap.put("returnDataUserName", showUserUserName
  					.substring(0, showUserUserName.length() - 1));
  			logger.info("showUserF7PageByType--endSelectEventListener--returnDataMap:          " + returnDataMap);
  			returnDataList.add(returnDataMap);
  			logger.info("showUserF7PageByType--endSelectEventListener--returnDataList:          " + returnDataList);
  			return returnDataList;
  		}
  		
	}
/**
 * 根据类型获取人员列表
 * @param type 类型转交 加签 协办
 * @param title：弹出页面标题
 * @param fromWherePage：标志事件
 * @param selectedUserIds：选中人员
 * @param callBack：返回事件
 */
	protected void showUserF7PageByType(String type, String title, String fromWherePage, List<Object> selectedUserIds, CloseCallBack callBack) {
		// Opens the user picker for transfer, coordinate, circulation or approve. Type, title and
		// origin are cached so that showDealDataFromUserF7 can build the deal page when the picker
		// returns. Suspended tasks are refused for every type except circulation.
		String taskId = getPageCache().get("taskid");
		 // 类型不为传阅，且当前待办是已挂起状态，不能提交，提示。
		if(!"audittype_circulation".equals(type) && TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_42", "bos-wf-formplugin", new Object[0]), title));
			return ;
		}
		
		// 获取缓存数据
		Map<String, String> cacheMap = getPageCache().getAll();
		
		// A selected next-node row overrides the title with its node name, or with the approver
		// name when the node name is blank.
		DynamicObject rowData = this.getSelectRowData(ENTRYENTITY_NEXTNODE_MOB);
		
		if(rowData != null) {
			/* 根据节点名称获取指定的节点 */
			title = (String) rowData.get(NODENAME);
			if(StringUtils.isBlank(title)){
				title = (String) rowData.get(APPROVAL_USERNAME);
			}
		}
		getPageCache().put(SHOWPAGETYPE, type);
		getPageCache().put(SHOWPAGETITLE, title);
		getPageCache().put(SHOWUSERF7PAGE, "true");
		getPageCache().put(SHOWUSERF7PAGEFROMWHERE, fromWherePage);
		logger.info("showUserF7PageByType--customParams："+getView().getFormShowParameter().getCustomParams());
		
		ListShowParameter paraList = new ListShowParameter();
		// Process definition, instance, node key and form number go to the picker only when
		// present in the cache; the two ids are converted with Long.valueOf.
		if (cacheMap != null) {
			if (cacheMap.get("processDefinitionId") != null) {
				paraList.setCustomParam("procdefid", Long.valueOf(cacheMap.get("processDefinitionId")));
			}
			if (cacheMap.get("processInstanceId") != null) {
				paraList.setCustomParam("procinstid", Long.valueOf(cacheMap.get("processInstanceId")));
			}
			if (cacheMap.get("currenttaskdefinitionkey") != null) {
				paraList.setCustomParam("taskdefinitionkey", cacheMap.get("currenttaskdefinitionkey"));
			}
			if (cacheMap.get("entitynumber") != null) {
				paraList.setCustomParam("formnum", cacheMap.get("entitynumber"));
			}
		}
		boolean isMultiple = false;
		// Circulation, approve and coordinate allow several users; transfer and every other type
		// allow one.
		if("audittype_circulation".equals(type)
				|| "approve".equals(type)
				|| "audittype_coordinate".equals(type)){
			isMultiple = true;
		  	} 
		paraList.setMultiSelect(isMultiple);
		FormShowParameter para = null;
		List<Object> selectedValuesFinal = null;
		// Only the detail flow calls getSelectedValues. Within it, only type "approve" builds the
		// bos_user list with participant-range filters, required picks and preselected rows; every
		// other case uses the generic parameter below.
		if(SHOWUSERF7PAGEFROMDETAIL.equals(fromWherePage)){
			Object[] finalSelectedPersonValues = null;
			selectedValuesFinal = this.getSelectedValues(type, selectedUserIds);
			if("approve".equals(type)){
					paraList.setBillFormId("bos_user");
					/**
					 * 设置受限的人员
					 */
					this.setPageCacheForAllPersonList(selectedValuesFinal);
					List<QFilter> qFilters = null;
					if(null != cacheMap){
						qFilters = ParticipantRangeUtil.getQFilters(cacheMap, cacheMap.get("currenttaskdefinitionkey"), selectedValuesFinal);
						ListFilterParameter filter = ParticipantRangeUtil.getListFilterParameter(qFilters);
						if(null != filter){
							paraList.setListFilterParameter(filter);
						}
						// 之前已经选择的人员
						finalSelectedPersonValues = ParticipantRangeUtil.getFinalSelectedPersonValues(cacheMap, cacheMap.get("currenttaskdefinitionkey"), selectedValuesFinal);
						// The per-node key is "selectedPersonValueForRequired" followed by the
						// current node key; its value reaches the picker only when non-empty.
						String selectedPersonValueForRequired = cacheMap.get("selectedPersonValueForRequired"+cacheMap.get("currenttaskdefinitionkey"));
						if(WfUtils.isNotEmpty(selectedPersonValueForRequired)){
							paraList.setCustomParam("selectedPersonValueForRequired",selectedPersonValueForRequired);
						}
					}
					if(null != finalSelectedPersonValues && 0 != finalSelectedPersonValues.length){
						paraList.setSelectedRows(finalSelectedPersonValues);
					}
					if(title != null){
						paraList.setCaption(title);
					}
					para = ParticipantRangeUtil.getAllowPersonParameterForMob(paraList,callBack);
			
			}
		}
		// Generic path: adds the filters returned by addPersonFiltersCustomEvent.
		// selectedValuesFinal is null unless the detail branch filled it.
		if (null == para){
			// 添加自定义的人员过滤条件
			List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(getView(),null);
			para = ParticipantRangeUtil.getAllowPersonParameterForMob(paraList, callBack, selectedValuesFinal, qFilters);
		}
		Object isShow = para.getCustomParams().get("isShow");
		// An explicit isShow of false on the built parameter stops here with a tip instead of
		// opening the picker.
		if(isShow!=null && !((Boolean) isShow)){
			getView().showTipNotification(
					ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。", "UserShowFormUtil_1", "bos-wf-formplugin", new Object[0]));
			return;
		}
		getView().showForm(para);
	}
	
	/**
	 * 获取已选择的值，并存放到缓存中
	 * @param type
	 * @param selectedUserIds
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Object> getSelectedValues(String type,List<Object> selectedUserIds){
		// For "approve" the caller's ids are used; otherwise the ids come from the first
		// nextNodeMapList row of the cached dataItems JSON, split on commas. Non-null values are
		// stored as strings, so [11, null, 12] becomes ["11","12"], and cached as JSON under
		// selectedValuesFinal. A null source caches nothing and returns an empty list.
		List<Object> selectedValuesFinal = new ArrayList<Object>();
		List<Object> selectedValues = null;
		if("approve".equals(type)){
			selectedValues = selectedUserIds;
		}else{
			Map<String,Object> customParam =  (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("dataItems"),Map.class);
			List<Map<String,Object>> returnDataList = (List<Map<String, Object>>)customParam.get("nextNodeMapList");
			Map<String,Object> returnData = returnDataList.get(0);
			String selectOpenIds = returnData.get("returnDataUserId").toString();
			Object[] openIds = selectOpenIds.split(",");
			selectedValues = Arrays.asList(openIds);
		}
		if(null != selectedValues){
			for(Object value : selectedValues){
				if(null != value){
					selectedValuesFinal.add(value.toString());
				}
			}
			getPageCache().put("selectedValuesFinal",SerializationUtils.toJsonString(selectedValuesFinal));
		}
		return selectedValuesFinal;
	}
	
	/**
	 * 添加附加说明click事件
	 */
	private void showAddFeedbackClickHandler(){
		// Opens the mobile feedback form floating with the business key and the process instance
		// id. Its close returns to closedCallBack with addfeedbackcallback, which reloads the
		// feedback list.
		String formId = FEEDBACKMOBILE;
		ShowType showType = ShowType.Floating;
		Map<String, Object> customParam =  new HashMap<String, Object>();
		customParam.put("businesskey", getPageCache().get("businesskey"));
		customParam.put("processInstanceId", Long.valueOf(getPageCache().get("processInstanceId")));
		ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam, ResManager.loadKDString("添加附加说明", "ApprovalPageMobilePluginNew_1", "bos-wf-formplugin", new Object[0]), getPluginName(), ADDFEEDBACKCALLBACK,getView());
	}
	
	/**
	 * 根据按钮设置，弹出不同的框
	 * @param auditNumber
	 * @param context 
	 */
	@SuppressWarnings("unchecked")
	public void showApprovalBtn(String auditNumber, TaskHandleContext context){
		// Prepares and opens the page for one decision. It checks suspension and required fields,
		// parses the cached "<auditNumber>mobMode" decision, gets next-node data and builds the
		// submit parameters. Terminate opens the deal page with a short parameter set and the
		// callback "terminate"; a reject with rejectable nodes opens the modal reject page;
		// everything else opens the floating deal page with the callback approvalBtn.
		try {
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) auditNumber:" + auditNumber);
			//判断当前任务是否有挂起，如果有，则提示
			String taskId = getPageCache().get("taskid");
			if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
				getView().showErrorNotification(ResManager
						.loadKDString("该任务已挂起，请稍后再试或联系管理员。", "ApprovalPageMobilePluginNew_41", "bos-wf-formplugin", new Object[0]));
				return;
			}
			String formId = null; // 跳转页面id
			ShowType showType = null; // 跳转页面打开类型
			// The cached decision has the same name_and_number_and_type form as in
			// addDynamicButtonsForDecision, and the required-field check receives it before it is
			// split.
			String decision = getPageCache().get(auditNumber + "mobMode");
            boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(getView(),decision);
            if (!requiredValidatorSuccess){
                return;
            }
			String auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn auditName is %s", auditName);
			String auditNumberValue = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
			String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
			/* 取出下一节点数据 */
			Map<String, Object> nextUserTaskNodeMap;
			// When next nodes are hidden and the decision approves, a map with isShowHref false
			// and an empty node list is used instead of calling getNextNodeData.
			if(!WFApprovalMobilePageBUS.getShowStatus(getPageCache()) && "approve".equals(auditType)){
				// 不显示下一节点时不取节点数据
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("isShowHref", false);
				map.put("nextNodeMapList", new ArrayList<Map<String, Object>>(0));
				nextUserTaskNodeMap = map;
			}else{
				nextUserTaskNodeMap = super.getNextNodeData(auditNumberValue,
						auditType, context);
			}
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) nextUserTaskNodeMap:" + nextUserTaskNodeMap);
			/* 从nextUserTaskNodeMap取出getNextNodeMap */
			Map<String, Object> getNextNodeMap = super
					.getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType,
							auditNumberValue, context);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) getNextNodeMap:" + getNextNodeMap);
			String callBackId = null;
			Map<String, Object> customParam = getSumbitDataParams( getNextNodeMap,
					auditType, decision,auditNumberValue);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) customParam:" + customParam);
            //获取前台参数
            String formShowParameter = getPageCache().get(FORMSHOWPARAMETER);
            Map<String,Map<String,String>> mapData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(formShowParameter,Map.class);
            // apptype, mobileMobFlag and type are all read from the CustomParams map inside the
            // cached show parameter JSON; mobileMobFlag is copied only when present.
            Object apptypeObj = mapData.get(CUSPARAMS).get(APPTYPE);
            String apptype = ApprovalPluginUtil.getApptype(apptypeObj);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) apptype:" + apptype);
            customParam.put(APPTYPE,apptype);
			Object mobileMobFlag = mapData.get(CUSPARAMS).get("mobileMobFlag");
			logger.info("ApprovalPageMobilePluginNew.showApprovalBtn mobileMobFlag:" + mobileMobFlag);
			if(mobileMobFlag != null) {
				customParam.put("mobileMobFlag", mobileMobFlag);
			}
			//添加值至cp中
			initBillSummaryBillInfo(customParam);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) initBillSummaryBillInfo.");
			customParam.put("type", mapData.get(CUSPARAMS).get("type"));
			/* 终止 */
			if ("terminate".equals(auditType)) {
				// Caches the decision so that showSubmitTerminate can rebuild the number, name and
				// type once the terminate page returns to closedCallBack.
				getPageCache().put(ApprovalPageMobilePluginNew.OPERATEFORTERMINATE, decision);
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("taskid", getPageCache().get("taskid"));
				param.put("auditType", auditType);
				param.put("auditNumber", auditNumberValue);
				param.put("processDefinitionId", getPageCache().get("processDefinitionId"));
				param.put("taskdefinitionkey", getPageCache().get("taskdefinitionkey"));
				param.put("processInstanceId", getPageCache().get("processInstanceId"));
				param.put("isPCShow", getPageCache().get("isPCShow"));
				param.put("category", getPageCache().get("category"));
				param.put("type", mapData.get(CUSPARAMS).get("type"));

				ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating,
						WF_APPROVALDEALPAGEMOBILE, param, auditName,
						getPluginName(), "terminate",getView());
				return;
			}
			// 不同意按钮 且有节点可以驳回
			if (null != auditType && "reject".equals(auditType)
					&& (Boolean)getNextNodeMap.get("isShowHref") ){
					// 是否有可以驳回的节点
					formId = WF_APPROVALREJECTMOBILE;
					showType = ShowType.Modal;
					customParam.put(ISFROMAPPROVALDEALPAGE, Boolean.FALSE);
					callBackId = FROMREJECTMOBILE;
					if(null != getNextNodeMap){
						customParam.put("dataItems", getNextNodeMap.get("dataItems"));
					}
			}else{ /* 直接提交 */
				formId = WF_APPROVALDEALPAGEMOBILE;
				showType = ShowType.Floating;
				callBackId = APPROVALBTN;
			}
			// For a reject with an empty nextNodeMapList, showDealPageTips shows a tip and nothing
			// opens.
			boolean tips = showDealPageTips(auditType, customParam);
			if (tips) {
				return;
			}
			// The final parameters are also cached as JSON under approvalmobtest before the page
			// opens.
			getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) showMobileFormByClickEvent before");
			ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId,
					customParam, auditName, getPluginName(), callBackId,getView());
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) showMobileFormByClickEvent end");
			
		} catch (Exception e) {
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) Exception:" + WfUtils.getExceptionStacktrace(e));
			// A WFMessageServiceException is shown by its message; any other exception is shown
			// with its stack trace.
			if(e instanceof WFMessageServiceException){
				getView().showErrorNotification(((WFMessageServiceException)e).getMessage());
			} else {
				getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。",
						"ApprovalPageMobilePluginNew_22", "bos-wf-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * Overload without variables, used by the operateforterminate confirm branch.
	 */
	private String showSubmitTerminate() {
		return showSubmitTerminate(null);
	}

	/**
	 * Submits a terminate. Rebuilds the decision parts from the cached operateforterminate string,
	 * uses the cached terminate message or the localized default, tags the call as auditAbort from
	 * the mobile terminal, merges any extra variables and completes the task with
	 * updateBillAndComplete. Returns the success text, or null when the task is gone, hidden or
	 * the submit fails.
	 */
	private String showSubmitTerminate(Map<String, Object> variables) {
		String successMsg=null;
		String decision = getPageCache().get(ApprovalPageMobilePluginNew.OPERATEFORTERMINATE);
		// 把不同的数据取出来
		String auditNumber = decision.split("_and_")[1].equals("null") ? null
				: decision.split("_and_")[1];
		String auditName = decision.split("_and_")[0].equals("null") ? null : decision
				.split("_and_")[0];
		String auditType = decision.split("_and_")[2].equals("null") ? null : decision
				.split("_and_")[2];
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("auditNumber", auditNumber);
		mapParams.put("auditName", auditName);
		mapParams.put("auditType", auditType);
		String terminateMsg = getPageCache().get("terminatemsg");
		if (StringUtils.isNotBlank(terminateMsg)) {
			mapParams.put("auditMessage", terminateMsg);
		} else {
			mapParams.put("auditMessage", ResManager
					.loadKDString("终止", "ApprovalPageMobilePluginNew_17", "bos-wf-formplugin",
							new Object[0]));
		}
		mapParams.put("dynType", "auditAbort");
		mapParams.put("terminal", getTerminalWay("mobile"));
		// Variables are merged last, so they override same-named keys such as auditMessage or
		// terminal.
		if (WfUtils.isNotEmptyForMap(variables)) {
			mapParams.putAll(variables);
		}
		// 执行提交-终止操作
		try {
			TaskService taskService = super.getTaskService();
			TaskEntity task=(TaskEntity)taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
			//任务不存在或不可见
			if(task==null||!task.isDisplay()){
				this.getView().showTipNotification(ResManager.loadKDString("该任务已被处理。",
						"ApprovalPluginNew_60", "bos-wf-formplugin", new Object[0]));
				return successMsg;
				}
			taskService
			.updateBillAndComplete(
			Long.valueOf(this.getPageCache().get("taskid")), null, mapParams);
			successMsg = ApprovalPluginUtil.getSuccessTips(ResManager.loadKDString("终止",
					"ApprovalPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]), null);
		} catch (Exception e) {
			// Operation exceptions show their operation result. Business, engine and other errors
			// show the stack trace with a localized caption, and not-found shows the
			// already-handled message. Every failure path returns null.
			if (e instanceof WFBizOperationException) {
				this.getView().showOperationResult(((WFBizOperationException) e).getOperationResult());
			} else if (e instanceof WFBizException) {
				this.getView()
						.showErrMessage(
								WfUtils.getExceptionStacktrace(e),
								ResManager.loadKDString("执行业务操作时发生未知异常。",
										"ApprovalPageMobilePluginNew_20",
										"bos-wf-formplugin", new Object[0]));
			} else if (e instanceof WFEngineException) {
				this.getView()
						.showErrMessage(
								WfUtils.getExceptionStacktrace(e),
								ResManager.loadKDString("工作流引擎异常。",
										"ApprovalPageMobilePluginNew_21",
										"bos-wf-formplugin", new Object[0]));
			} else if (e instanceof WFObjectNotFoundException) {
				this.getView().showMessage(
						WFMultiLangConstants.getTaskAlreadyDealName());
				return successMsg;
					} else {
						this.getView()
								.showErrMessage(
										WfUtils.getExceptionStacktrace(e),
										ResManager.loadKDString("系统异常。",
												"ApprovalPageMobilePluginNew_22",
												"bos-wf-formplugin", new Object[0]));
					}
			}	
		return successMsg;
	}

	/**
	 * 驳回时没有可驳回的节点则提示
	 * @param auditType
	 * @param customParam
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean showDealPageTips(String auditType,
			Map<String, Object> customParam) {
		Boolean showDealPage;
		// Only reject is checked, and customParam must hold the getNextNodeMap entry that
		// getSumbitDataParams puts there. A null or empty nextNodeMapList shows a tip with
		// duration 3000 and returns true to stop the caller.
		if (null != auditType && "reject".equals(auditType)) {
			Map<String,Object> getNextNodeMap =  (Map<String, Object>) customParam.get(GETNEXTNODEMAP);
			List<Map<String,Object>> nextNodeMapList = (List<Map<String,Object>>) getNextNodeMap.get("nextNodeMapList");
			showDealPage = null != nextNodeMapList && 0 != nextNodeMapList.size();
			if (!showDealPage) {
				getView()
						.showTipNotification(
								ResManager
										.loadKDString(
												"没有可驳回的节点。",
												"ApprovalPageMobilePluginNew_23",
												"bos-wf-formplugin", new Object[0]),
								Integer.valueOf(3000));
				return true;
			}
		}
		return false;
	}

	/**
	 * 构造出提交参数
	 * @param getNextNodeMap 
	 * @param auditType
	 * @param decision
	 * @param auditNumberValue 
	 * @return
	 */
	private Map<String, Object> getSumbitDataParams(Map<String, Object> getNextNodeMap,
			String auditType, String decision, String auditNumberValue) {
		// Copies the cache values the deal and reject pages need into a new map, together with the
		// next-node data, audit type, decision string and audit number. Missing cache keys become
		// null entries rather than being left out.
		Map<String, Object> customParam = new HashMap<String, Object>(29);

		customParam.put(GETNEXTNODEMAP, getNextNodeMap);
		customParam.put("auditType", auditType);
		customParam.put(DECISION, decision);

		// 任务id
		customParam.put("taskid", getPageCache().get("taskid"));

		customParam.put("businesskey",
				getPageCache().get("businesskey"));

		customParam.put("isBackToBackVote",
				getPageCache().get("isBackToBackVote"));

		customParam.put("isYunzhijiaTask",
				getPageCache().get("isYunzhijiaTask"));

		customParam.put("parenttaskid",
				getPageCache().get("parenttaskid"));

		customParam.put("processDefinitionId",
				getPageCache().get("processDefinitionId"));

		customParam.put("taskdefinitionkey",
				getPageCache().get("taskdefinitionkey"));

		customParam.put("category",
				getPageCache().get("category"));

		customParam.put("isPCShow",
				getPageCache().get("isPCShow"));

		customParam.put("processInstanceId",
				getPageCache().get("processInstanceId"));

		customParam.put("billPageId",
				getPageCache().get("billPageId"));

		customParam.put("realFormKey",
				getPageCache().get("realFormKey"));

		customParam.put("auditNumber", auditNumberValue);
		customParam.put("validateOperation", getPageCache().get("validateOperation"));
		customParam.put("SUSPENSIONSTATE", getPageCache().get("SUSPENSIONSTATE"));
		customParam.put("ACTIVESTATE", getPageCache().get("ACTIVESTATE"));
		customParam.put("BILLNO", getPageCache().get("BILLNO"));
		// 禁止后续审批人参数传入提交方法中
		customParam.put("btnAllowNextPerson_blackList_list",
				getPageCache().get("btnAllowNextPerson_blackList_list"));
		customParam.put("btnAllowNextPerson_allowAnyOne",
				getPageCache().get("btnAllowNextPerson_allowAnyOne"));
		customParam.put("btnAllowNextPerson_allow_list",
				getPageCache().get("btnAllowNextPerson_allow_list"));
		customParam.put("btnAllowNextPerson_allow_required_list",
				getPageCache().get("btnAllowNextPerson_allow_required_list"));
		customParam.put("btnAllowNextPerson_allow_list_exist",
				getPageCache().get("btnAllowNextPerson_allow_list_exist"));
		/*
		 * 是否隐藏云之家
		 */
		customParam.put("hideChat", super.isHideYzj());

		customParam.put("CURNODE", this.getPageCache().get("CURNODE"));
		customParam.put("entitynumber", getPageCache().get("entitynumber"));

		customParam.put("decisionsInfoMap", this.getPageCache().get("decisionsInfoMap"));
		return customParam;
	}
	
	/**
	 * 子页面关闭回调
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Routes each child page's return by action id. Most submit branches end the same way:
		// executeClosePageAfterSubmitTask may close the page; otherwise the page switches to view
		// mode (reloading feedback when the tab is enabled), or showAfterClosePage runs.
		String actionId = e.getActionId();
		logger.info("ApprovalPageMobilePluginNew.closedCallBack actionId:" + actionId);
		// The picker and feedback action ids are compared ignoring case; the other ids must match
		// exactly.
		if(SHOWUSERF7PAGEFROMMAIN.equalsIgnoreCase(actionId)) {
			// 人员选择页面返回
			this.showDealDataFromUserF7(e);
		}else if(ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId)){
			// 添加附加说明回调
			this.showFeedbackInfo();
		} else if (FROMREJECTMOBILE.equals(actionId)) {
			// 驳回页返回后，跳转到审批处理页面
			ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating,
					WF_APPROVALDEALPAGEMOBILE, (Map<String, Object>) e.getReturnData(),
					ResManager.loadKDString("驳回",
							"ApprovalPageMobilePluginNew_24",
							"bos-wf-formplugin", new Object[0]),
					getPluginName(), APPROVALBTN,getView());
		}else if(BTNTRANSFER.equals(actionId) || APPROVALBTN.equals(actionId)){
			String operation =  (String) e.getReturnData();
			// A cancelled deal page leaves this page unchanged.
			if (OPERATION_CANCEL.equals(operation)) {
				return;
			}
			boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, getView());
			if (success) {
				return;
			}
			if (super.isShowPageForView()) {
				super.showPageForView("mtoolbarapbuttnos");
				if (WfConfigurationUtil.getShowTabFeedback()) {
					getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
					showFeedbackInfo();
				}
			} else {
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				// After a transfer the show parameters are switched to view this task as
				// "toHandle" in only-view mode before showAfterClosePage runs.
				if(BTNTRANSFER.equals(actionId)){
					//设置customParams参数
					customParams.put("onlyView", Boolean.TRUE);
					customParams.put("taskId", getPageCache().get("taskid"));
					customParams.put("type", "toHandle");
				}
				ApprovalPluginUtil.showAfterClosePage(this.getView());
			}
		}else if(MBARITEM_COORDINATE.equals(actionId)){
			boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, getView());
			if (success) {
				return;
			}
			if (super.isShowPageForView()) {
				super.showPageForView("mtoolbarapbuttnos");
				if (WfConfigurationUtil.getShowTabFeedback()) {
					getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
					showFeedbackInfo();
				}
			} else {
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				customParams.put("onlyView", Boolean.TRUE);
				ApprovalPluginUtil.showAfterClosePage(this.getView());
			}
		}else if(BTNCOORDINATE.equals(actionId)){
			// This close refreshes the page only for a coordinate task; after a normal task
			// invites coordinators, nothing happens here.
			boolean isTaskCoordinate = Boolean.parseBoolean(getPageCache().get("is_taskcoordinate"));
			if(isTaskCoordinate){
				boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, getView());
				if (success) {
					return;
				}
				if (super.isShowPageForView()) {
					super.showPageForView("mtoolbarapbuttnos");
					if (WfConfigurationUtil.getShowTabFeedback()) {
						getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
						showFeedbackInfo();
					}
				} else {
					ApprovalPluginUtil.showAfterClosePage(this.getView());
				}
			}
		} else if ("showAddSignPageCallBack".equals(actionId)) {
			Map<String, Object> result = (Map<String, Object>) e.getReturnData();
			// Add-sign type "2" notifies this view; type "1" notifies the parent view and sends
			// the action to it, then closes this page or switches it to view mode like a submit.
			// Both notifications need a parent view.
			if (result != null && "addsignsucces".equals((String) result.get("addsignsucces"))) {
				String addSignType = (String) result.get("addsigntype");
				if (getView().getParentView() != null) {
					if ("2".equals(addSignType)) {
						getView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
					} else if ("1".equals(addSignType)) {
						getView().getParentView()
								.showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
						getView().sendFormAction(getView().getParentView());
					}
				}
				if ("1".equals(addSignType)) {
					boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, getView());
					if (success) {
						return;
					}
					if (super.isShowPageForView()) {
						super.showPageForView("mtoolbarapbuttnos");
						if (WfConfigurationUtil.getShowTabFeedback()) {
							getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
							showFeedbackInfo();
						}
					} else {
						ApprovalPluginUtil.showAfterClosePage(this.getView());
					}
				}
			}
		} else if("terminate".equals(actionId)){
			Object returnData = e.getReturnData();
			// A null return submits nothing. Otherwise the message is cached for
			// showSubmitTerminate and the returned variables are merged into its parameters.
			if (returnData != null) {
				Map<String, Object> returnMap = (Map<String, Object>) returnData;
				getPageCache().put("terminatemsg",
						(String) returnMap.get("terminatemsg"));
				Map<String, Object> variables = (Map<String, Object>) returnMap
						.get("terminalVariables");
				String successMsg = showSubmitTerminate(variables);
				if (WfUtils.isNotEmpty(successMsg)) {
					getView().showSuccessNotification(successMsg);
					boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, getView());
					if (success) {
						return;
					}
					ApprovalPluginUtil.showAfterClosePage(this.getView());
					super.showPageForView("mtoolbarapbuttnos");
					if (WfConfigurationUtil.getShowTabFeedback()) {
						getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
						showFeedbackInfo();
					}
				}
			}
		}
	}
	
	 /**
	  * Handles the picker's return; only a non-empty ListSelectedRowCollection continues. The
	  * cached type and title are read and then removed, and the primary keys go through
	  * getReturnDataListFromUserF7 into showDealPageInfoForUserF7.
	  */
	 protected void showDealDataFromUserF7(ClosedCallBackEvent e){
		 ListSelectedRowCollection returnDatas = null;
		 Object returnData = e.getReturnData();
		if(returnData instanceof ListSelectedRowCollection){
			   returnDatas = (ListSelectedRowCollection) returnData;
		}
  		if(null != returnDatas && 0 != returnDatas.size()){
  			List<Object> returnUserIds = Arrays.asList(returnDatas.getPrimaryKeyValues());
  			logger.info("showUserF7PageByType--endSelectEventListener--t.getData():          " + returnData);
  			logger.info("showUserF7PageByType--endSelectEventListener--returnOpenIds:          " + returnDatas);
  			String type = getPageCache().get(SHOWPAGETYPE);
  			String title = getPageCache().get(SHOWPAGETITLE);
			getPageCache().remove(SHOWPAGETYPE);
			getPageCache().remove(SHOWPAGETITLE);
  			
  			if(null != returnUserIds && 0 != returnUserIds.size()){
  				List<Map<String, Object>> returnDataList = this.getReturnDataListFromUserF7(returnUserIds, type);
  				this.showDealPageInfoForUserF7(returnDataList, type, title);
  			}
  		}
	 }
	/*
	 * 确认框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The parent's confirm handling runs first, whatever the callback id.
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		logger.info(String.format("ApprovalPageMobilePluginNew.confirmCallBack callBackId is %s", callBackId));
		// The task-not-exist message closes the page whatever button was pressed.
		if ("callBack_withdraw".equals(callBackId)) {
			ApprovalPluginUtil.showAfterClosePage(this.getView());
			return;
		}
		// Only Yes or OK continue; any other answer leaves the page as it is.
		if (MessageBoxResult.Yes.equals(messageResult) || MessageBoxResult.OK.equals(messageResult)) {
			if (BTNREMINDER.equals(callBackId)) {
				this.showReminderFunc();
			}else if("tranDeleTaskRecall".equals(callBackId)){
				// 转交
				this.showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), SHOWUSERF7PAGEFROMMAIN, null, new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN));
			}else if("cooDeleTaskRecall".equals(callBackId)){
				// 协办
				this.showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(), "showUserF7PageFromMain", null, new CloseCallBack(this, "showUserF7PageFromMain"));
			}else if("addsignDeleTaskRecall".equals(callBackId)){
				// 加签
				this.showAddSignPageMobile();
			}else if ("submitDeleTaskRecall".equals(callBackId) || callBackId.equals("submitDeleTaskRecall")) {
				String key = getPageCache().get("submitDeleTaskRecall_auditNumber");
				logger.info(String.format("ApprovalPageMobilePluginNew.confirmCallBack 1601 approvalTypeKey is %s", key));
				this.showApprovalBtn(key, null);
				return;
			}
			String successMsg = null;
			if (BTNWITHDRAW.equals(callBackId)) {
				//1.取出executionid
				
				Long executionId = null;
				// 2.获取任务id
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				// The execution id comes from the taskId custom parameter when it is non-empty,
				// otherwise from the cached executionid.
				Object executionIdObj = customParams.get("taskId");
				if(!WfUtils.isEmptyString(executionIdObj)){
					executionId = Long.valueOf(executionIdObj.toString());
				}else{
					executionId = Long.valueOf(getPageCache().get("executionid"));
				}
				Long taskId = Long.valueOf(getPageCache().get("taskid"));
				//协办任务特殊处理 任务已处理 提示不能撤回 begin
				boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(taskId, RequestContext.get().getUserId());
				if(isCoordianteRecored){
					boolean exist = QueryServiceHelper.exists("wf_task", taskId);
					if(!exist){
						if(CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "participant")){
							successMsg = ApprovalPluginUtil.showWithdrawFunc( getPageCache().get("tasktype"), Long.valueOf(getPageCache().get("taskid")), executionId, getView());
							if (WfUtils.isNotEmpty(successMsg)) {
								getView().showSuccessNotification(successMsg);
								ApprovalPluginUtil.showAfterClosePage(this.getView());
							}
							return ;
						}else{
							//任务已处理，不能撤回。
							getView().showTipNotification(ResManager.loadKDString("任务已处理，不能撤回。",
									"ApprovalPageMobilePluginNew_32", "bos-wf-formplugin", new Object[0]));
							return ;
						}					
					}else{
						exist= CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
						if(exist){
                            //还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。
						    getView().showTipNotification(String.format(
                                    ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。", "ApprovalPageMobilePluginNew_33",
                                            "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName()));
						    return ;
						}else{
							boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId,RequestContext.get().getUserId(),"participant");
							if(isParticipant){
							    //您已经是任务的审批人，%s任务不能撤回。
							    getView().showTipNotification(String.format(
							            ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。", "ApprovalPageMobilePluginNew_34",
		                                "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName()));
							    return ;
							}
							else{
								Boolean isTransfered = CoordinateRecordUtil.isTransfered(taskId, RequestContext.get().getUserId());
								if(isTransfered){
									//“%2$s”任务不能撤回，您已经将任务“%1$s”给其他人。
							        getView().showTipNotification(String.format(
							                ResManager.loadKDString("“%2$s”任务不能撤回，您已经将任务“%1$s”给其他人。", "ApprovalPageMobilePluginNew_35",
                                                    "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName(),WfConfigurationUtil.getCoordinateName()));
							        return ;
							
								}
								else{
									//需要再判断是不是自己已经撤回了，如果自己都没做过处理，谁也撤回不了
									 boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant( taskId,
										       RequestContext.get().getUserId(),
										       "coordinate");
									 if(!isHiparticipant){
	                                     //任务已在%2$s后发生过%1$s并且被撤回转交，因此您不能再撤回%2$s任务。
	                                     getView().showTipNotification(String.format(
	                                             ResManager.loadKDString("任务已在%2$s后发生过%1$s并且被撤回转交，因此您不能再撤回%2$s任务。", "ApprovalPageMobilePluginNew_36",
	                                                     "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName(),WfConfigurationUtil.getCoordinateName()));
	                                     return ;
									 }
								}
							}
						}
					}
					
					//协办任务撤回走这个方法
					WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class); 
					successMsg = wfService.getTaskService().taskCoordinateWithdraw(taskId);
				}else if(WfUtils.isNotEmpty(taskId) && !WfPermUtils.isTaskAssignee(taskId,RequestContext.get().getCurrUserId())){// 判断下当前用户是否是任务的办理人, 不是, 提示没权限。
				    this.getView().showTipNotification(ResManager.loadKDString("您不是任务办理人，无权操作。", "WorkflowTCDataPlugin_43",
				            "bos-wf-formplugin", new Object[0]));
				//协办任务特殊处理 任务已处理 提示不能撤回 end
				} else {
					successMsg = ApprovalPluginUtil.showWithdrawFunc( getPageCache().get("tasktype"), Long.valueOf(getPageCache().get("taskid")), executionId, getView());
				}
				/* 不再弹出任务不存在的提示 */
				getPageCache().put("notShowConfirmTips", Boolean.TRUE.toString());
			} else if (ApprovalPageMobilePluginNew.OPERATEFORTERMINATE.equals(callBackId)) {
				// 终止
				successMsg = this.showSubmitTerminate();
			}
			// 当撤销成功时，返回上个页面
			if (WfUtils.isNotEmpty(successMsg)) {
				this.getView().showSuccessNotification(successMsg);
				ApprovalPluginUtil.showAfterClosePage(this.getView());
				super.showPageForView(MTOOLBARAPBUTTNOS);
				if (WfConfigurationUtil.getShowTabFeedback()) {
					getView().setVisible(Boolean.FALSE, LABELAP_ADDFEEDBACK);
					showFeedbackInfo(); // 重载界面
				}
			}
		}
	}
	
	/**
	 * 展示转交/传阅/催办/协办的弹出框
	 * @param returnData
	 * @param audiType
	 * @param title
	 */
	@SuppressWarnings("unchecked")
	public void showDealPageInfoForUserF7(Object returnData,String audiType,String title){
		logger.info("showTransferOrCirculationOrReminderInfo接收参数returnData：           "+returnData);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数audiType：           "+audiType);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数title：           "+title);
		// Opens the floating deal page for transfer, circulation, reminder or coordinate, with the
		// picked users as nextNodeMapList. Reminder passes the process instance as executionid and
		// no node text. The other types pass the task id and the current node name, and coordinate
		// must first pass showValidateCoordinate, which caches user_ids.
		List<Map<String,Object>> returnDataList = null;
		Map<String,Object> customParam = new HashMap<String, Object>();
		String nodeText = null;
		returnDataList = (List<Map<String, Object>>) returnData;
		if("audittype_reminder".equals(audiType)){
			customParam.put("executionid", Long.valueOf(getPageCache().get("processInstanceId")));
		}else{
			//验证是否可以协办给选择的人员
			if("audittype_coordinate".equals(audiType)){
				if(!showValidateCoordinate(returnDataList)){
					return;
				}
				customParam.put("user_ids", getPageCache().get("user_ids"));
			}
			logger.info("showTransferOrCirculationOrReminderInfo接收参数returnDataList：           "+returnDataList);
			nodeText = this.getCurrentNodeText();
			customParam.put("taskid", getPageCache().get("taskid"));
		}
		customParam.put("is_taskcoordinate", getPageCache().get("is_taskcoordinate"));
		customParam.put("parenttaskid", getPageCache().get("parenttaskid"));
		customParam.put("isBackToBackVote", getPageCache().get("isBackToBackVote"));
		customParam.put("isYunzhijiaTask",
				getPageCache().get("isYunzhijiaTask"));
		customParam.put("auditType", audiType);
		customParam.put(NODETEXT, nodeText);
		customParam.put("nextNodeMapList", returnDataList);
		logger.info("转交跳转参数：" + customParam);
		//添加业务参数至弹框页面中
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)){
			customParam.put("mobileMobFlag", customParams.get("mobileMobFlag"));
			customParam.put(APPTYPE, customParams.get(APPTYPE));
		}
		// 根据audiType显示弹出页面并设置标题
		String callBackId = null;
		// Only transfer and coordinate set a callback id; circulation and reminder open with a
		// null one.
		if("auditType_transfer".equals(audiType)){
			callBackId = BTNTRANSFER;
		}else if("audittype_coordinate".equals(audiType)){
			callBackId = BTNCOORDINATE; // 协办跳转到审批处理页，执行协办逻辑
		}
		getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating,
				WF_APPROVALDEALPAGEMOBILE, customParam, title, getPluginName(),
				callBackId,getView());
	}

	/**
	 * 获取当前节点名称
	 * @return
	 */
	private String getCurrentNodeText() {
		// Looks up the BPMN task for the cached instance, definition and node key and returns its
		// name; all three cache values must be present.
		Long processInstanceId = Long.valueOf(getPageCache().get("processInstanceId"));
		Long processDefinitionId = Long.valueOf(getPageCache().get("processDefinitionId"));
		String actId = getPageCache().get("taskdefinitionkey");
		Task task = super.getTaskService().getBPMNTaskInfoByProcessInstanceIdAndActId(processInstanceId, processDefinitionId, actId);
		logger.info("当前节点名称："+task.getName());
		return task.getName();
	}
	
	/*****************验证协办人是否可被协办*************** begin****************/
	/**
	 * 协办验证方法,验证协办人是否可被协办
	 * @param returnDataList 选择的协办人
	 * @return
	 */
	protected boolean showValidateCoordinate(List<Map<String, Object>> returnDataList) {
		// Rejects an empty selection. Each row's returnDataUserId may hold several comma-separated
		// ids. Any id already recorded as "participant" blocks with one message; failing that, any
		// id recorded as "coordinate" blocks with another. On success, rows "11,12" and "13" are
		// cached as user_ids "11,12,13".
		if(returnDataList == null || returnDataList.size() ==0){
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("%s人不能为空，请联系管理员。", "ApprovalPageMobilePluginNew_28", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()));
			return false;
		}
		Long taskId = Long.valueOf(getPageCache().get("taskid"));
		//加载出当前任务目前协办过的人
		Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
		List<String> existPartipanters = new ArrayList<>();
		List<String> existCoordinaters = new ArrayList<>();
		StringBuilder userIds = new StringBuilder();
		Long userId;
		String returnId;
		String[] returnUserIds;
		for (Map<String, Object> userInfo : returnDataList) {
			returnId = (String) userInfo.get("returnDataUserId");
			returnUserIds = returnId.split(",");
			for (int i=0; i<returnUserIds.length; i++) {
				userId = Long.parseLong(returnUserIds[i]);
				if(userInfos.get(userId) != null){
			        ILocaleString userName = WfUtils.findUserName(userId);
					if("participant".equals(userInfos.get(userId))){
						existPartipanters.add(userName.getLocaleValue());
					}else if("coordinate".equals(userInfos.get(userId))){
						existCoordinaters.add(userName.getLocaleValue());
					}
				}
				userIds.append(userId).append(',');
			}
		}
		// Participant conflicts are reported before coordinator conflicts, and only one message is
		// shown.
		if(existPartipanters.size() > 0){
			String tips = ResManager.loadKDString("%s为任务参与人，不能邀请协办。","ApprovalPageMobilePluginNew_38",
					"bos-wf-formplugin",new Object[0] );
			String join = Joiner.on(",").join(existPartipanters);
			String format = String.format(tips, join);
			getView().showErrorNotification(format);
			return false;
		} else if(existCoordinaters.size() > 0){
			String tips = ResManager.loadKDString("%1$s为任务%2$s人，且还未处理%3$s，不能再次邀请%4$s。", "ApprovalPageMobilePluginNew_39", "bos-wf-formplugin", new Object[0]);
			String join = Joiner.on(",").join(existCoordinaters);
			String format = String.format(tips, join, WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName());
			getView().showErrorNotification(format);
			return false;
		}
		getPageCache().put("user_ids", userIds.substring(0, userIds.length() - 1));
		return true;
	}
	/*****************验证协办人是否可被协办*************** end****************/
	
	/**
	 *  移动端审批任务页面加载发起人和业务主题
	 */
	protected void showInitUserInfo() {
		// 设置标题：发起人
		Label labelap_title = getControl(LABELAP_TITLE);
		// 控件可能不存在
		if (null != labelap_title) {
			// The title label gets the cached starter name when the control exists.
			labelap_title.setText(getPageCache().get("bizStarterName"));
		}
		
		// 设置内容：业务主题
		String reson = getPageCache().get("subjectformob");
		// The subject falls back to a localized bill-number line when no mobile subject is cached;
		// with neither, the reason label keeps its current text.
		if(WfUtils.isEmpty(reson)){
			String billNo = getPageCache().get("BILLNO");
			if(WfUtils.isNotEmpty(billNo)){
				reson = String.format(ResManager.loadKDString("单据编号：%s", "ApprovalPageMobilePluginNew_37", "bos-wf-formplugin", new Object[0]), billNo);
			}
		}
		if (WfUtils.isNotEmpty(reson)) {
			Label labelap_reason = getControl(LABELAP_REASON);
			// 控件可能不存在
			if (null != labelap_reason) {
				labelap_reason.setText(reson);
			}
		}
		
		// 发起人：获取头像
		String bizApplier = getPageCache().get("bizStarter");
		// Without a cached starter id the avatar lookup is skipped.
		if (WfUtils.isEmpty(bizApplier)) {
			return;
		}
		
		/* 显示人的头像 */
		Map<String, Object> userInfos = super.getTaskService().getUserInfosByUserId(Long.valueOf(bizApplier));
		// 默认为空
		String imageUrl = "";
		// The avatar is set only when user info comes back; otherwise the photo control is left
		// unchanged.
		if (null != userInfos && !userInfos.isEmpty()) {
			imageUrl = (String) userInfos.get("avatar");
			// 发起人头像
			Image imageap_photo = getControl(IMAGEAP_PHOTO);
			if (null != imageap_photo) {
				imageap_photo.setUrl(imageUrl);
			}
		}
	}
	
	/**
	 * Rebuilds the feedback entry from getFeedbackInfo and updates the count label; it is called
	 * on the first feedback tab selection, after feedback is added or recalled, and after a
	 * finished submit.
	 */
	private void showFeedbackInfo(){
		//任务是否存在
		boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
		// Without a task the whole feedback panel is hidden and no rows are loaded.
		if(!isTaskExist){
			getView().setVisible(Boolean.FALSE, "flexpanelap3");
			return ;
		}
		IDataModel model = this.getModel();
		// 清空附加说明数据
		String entryName = ENTRYENTITY;
		// The entry is cleared first so that repeated loads do not duplicate rows.
		super.showClearEntryEntity(model, entryName);
		Boolean isShowFeedBack = Boolean.FALSE;
		List<Map<String,Object>> feedbackInfos = super.getFeedbackInfo();
		int count=0;
		if(null != feedbackInfos){
			count=feedbackInfos.size();
			// 是否有附加说明
			if (0 < feedbackInfos.size()) {
				isShowFeedBack = Boolean.TRUE;
				int i = 0;
				String userid = RequestContext.get().getUserId();
				// Rows are created in one batch and filled by index i in list order.
				model.batchCreateNewEntryRow(entryName,feedbackInfos.size());
				for(Map<String, Object> feedbackInfo : feedbackInfos){
					model.setValue(IMAGEAP_FEEDBACK,(String)feedbackInfo.get("avatar"), i); // 设置头像
					model.setValue(FEEDBACK_USERNAME_FIELD, (String)feedbackInfo.get("username"), i); 
					model.setValue(FEEDBACKMSG, (ILocaleString)feedbackInfo.get("feedbackmsg"), i);
					model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i); 		// 附加说明撤回时使用
					// The recall flag is "1" only on rows whose creator is the current user.
					if (userid.equals(feedbackInfo.get("creatorid").toString())) {
						model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i); // 显示附加说明撤回
					} else {
						model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i); // 不显示附加说明撤回
					}
					i = i + 1;
				}				
			}
		}
		// 附加说明总数量
		Label labelap_feedbackcount = getControl(LABELAP_FEEDBACKCOUNT);
		//全部 {0} 条附加说明。
		String all = ResManager.loadKDString("全部 ", "ApprovalPageMobilePluginNew_25", "bos-wf-formplugin", new Object[0]);
		String barFeedBack = ResManager.loadKDString(" 条附加说明", "ApprovalPageMobilePluginNew_26", "bos-wf-formplugin", new Object[0]);
		// Other languages join the parts directly; en_US adds a space on each side of the count,
		// so a count of 3 reads as the first part, a space, 3, a space, then the second part.
		String text = all+count+barFeedBack;
		// 英文的空格处理
		if (RequestContext.get().getLang().equals(Lang.en_US)) {
			 text = all+" "+count+" "+barFeedBack;
		}		
		labelap_feedbackcount.setText(text);
		//还原附加说明的状态
		getView().setVisible(isShowFeedBack, entryName);
	}
	

	/**
	 * 添加附加说明撤回回调事件
	 */
	private void showFeedbackRecallFunc() {
		// 1.获取数据对象
		DynamicObject object = this.getSelectRowData(ENTRYENTITY);
		// 2.根据id删除附加说明
		String feedbackId = (String)object.get(TEXTFIELD_FEEDBACKID);
		// Deletes the feedback whose id sits in the selected row's hidden field, then reloads the
		// list; a row must be selected.
		super.deleteFeedbackInfoById(feedbackId);
		this.showFeedbackInfo();
	}
	
	/**
	 * 控制页签显示
	 */
	public void tabSelected(TabSelectEvent evt) {
		
		// Disabled users are refused before any tab loads.
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			getView().showTipNotification(
					ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56",
							"bos-wf-formplugin", new Object[0]));
			return;
		}
		
		String key = evt.getTabKey();
		// 页签只加载一次
		if(null==getPageCache().get(key)){
			switch (key) {
				case "tab_approvalrecord":
					super.showApprovalRecord(ISPCSHOWVALUE,Boolean.FALSE, super.isHideYzj(),Boolean.FALSE);
					break;
				case TAB_FEEDBACK:
					if (WfConfigurationUtil.getShowTabFeedback()){
						showFeedbackInfo();
					}
					break;
				default:
					break;
				}
			getPageCache().put(key, "true");
		}
	}
	/**
	 * Builds the "more" bar item and its dropdown for "handled" and "toApply" tasks. The flow
	 * chart comes first and is always added, then the discussion entries, optional pre-computation
	 * and optional all-records. The count, at least 1, is cached as moreBtnNo.
	 */
	private void addDynamicMoreButtonsForViewFlow(StringBuilder btnkeys, String backColor,String foreColor,
			ArrayList<ApprovalButtonSetting> settingList) {
		/*构造更多*/
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,null,getPageCache().get(MBARITEM_MORE + "name"), MBARITEM_MORE,backColor,foreColor);
		
		// 更多中的按钮个数
		int moreBtnNo = 0;
		
		// 设置流程图
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART,"btnviewflowchart", getPageCache().get("btnviewflowchartname"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		moreBtnNo++;
		
		//设置讨论、评论
		int count=addDynamicButtonsForMoreYunzhijiaDiscuss(btnkeys,settingList);
		moreBtnNo += count;
		//设置精算
		if(canShowPreComputerBtn()){
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR,"btnprecomputator", getPageCache().get("btnprecomputator"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		//设置查看全部审批记录
		if(showAllApprovalRecord()){
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList,btnkeys, MBARITEM_MORE,ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ALL_APPROVAL_RECORD,"btnallapprovalrecord", getPageCache().get("btnallapprovalrecord"),PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		// 将设置的按钮内容个数保存到缓存中
		getPageCache().put("moreBtnNo", String.valueOf(moreBtnNo));
	}

	public void locate(LocateEvent arg0) {
		//无需实现
	}

	public void uploadFile(EventObject arg0) {
		//无需实现
	}
}
