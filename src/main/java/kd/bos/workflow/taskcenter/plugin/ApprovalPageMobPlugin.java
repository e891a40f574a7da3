/*
 * Drives a mobile approval detail page for one workflow task. afterCreateNewData resolves the task
 * from the form's custom parameters, picks a status image and a set of dynamic toolbar buttons
 * from the cached task type, then loads the bill card, the approval record and the applicant
 * header. The keys of the buttons it builds are stored in the page cache under "btnkeys", and
 * onGetControl, click and itemClick act on a key only when that string contains it; click also
 * accepts the feedback label and the feedback recall button. A click opens a floating mobile form,
 * a user picker or a confirm box tagged with a callback id, and closedCallBack and confirmCallBack
 * dispatch on that id to submit, withdraw, terminate, refresh or close. Almost all state between
 * these steps travels as string entries in the page cache, many of them filled by the parent
 * class.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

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
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.UserEdit;
import kd.bos.form.plugin.IMobFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.events.DataSelectEvent;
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
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.entity.MobileApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.util.UserShowFormUtil;
import kd.bos.workflow.util.WfBOUtil;

/**
 * 直接在详情页进行操作
 */
public class ApprovalPageMobPlugin extends ApprovalPluginNew implements IMobFormPlugin {

    /**
     * Resource key for the tip shown when a coordinate withdraw is refused because the current
     * user is already an approver of the task.
     */
    private static final String APPROVAL_PAGE_MOB_PLUGIN_37 = "ApprovalPageMobPlugin_37";

    private static final String LABELAP_BILLNAME = "labelap_billname";

    /**
     * Status image control used for tasks that are still open: to-handle, toApply, and handled
     * tasks whose process instance has no end time.
     */
    private static final String IMAGEAP_TODO = "imageap_todo";

    /**
     * Status image control used once the historic process instance has an end time, for both the
     * completed and the not-passed state.
     */
    private static final String IMAGEAP_COMP = "imageap_comp";

    /**
     * User picker control; afterCreateNewData hides it and showUserF7PageByType configures it and
     * opens its selection dialog.
     */
    protected static final String USERF7CONTROL = "userf7control";

    /**
     * Toolbar control key passed to addDynamicApprovalButtonForMob, which places the built button
     * settings on it.
     */
    private static final String MTOOLBARAP = "mtoolbarap";

    /**
     * Always false; it marks this page as the mobile variant and is written to the custom params,
     * to the page cache under "isPCShow", and passed to the page-jump and approval-record helpers.
     */
    private final Boolean ISPCSHOWVALUE = false;

    // 待办
    private static final String UNAUDITED = "unaudited";
    // 待办中
    private static final String PROCESSING = "processing";
    // 未通过
    private static final String NOT_PASS = "not_pass";
    // 已完成
    private static final String COMPLETED = "complete";

    /**
     * These three keys walk the serialized form show parameter cached under FormShowParameter: the
     * JSON is read as a map, its CustomParams entry is taken, and apptype is read from that.
     */
    private static final String FORMSHOWPARAMETER = "FormShowParameter";
    private static final String CUSPARAMS = "CustomParams";
    private static final String APPTYPE = "apptype";

    private static final String MSGID = "msgId";
    /**
     * Button panel made visible in both branches of showDetailPageByType and handed to
     * showPageForView after a submission refreshes the page.
     */
    private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";

    /**
     * Label that opens the feedback form; initialize registers a click listener for it, and click
     * lets it through without a btnkeys check.
     */
    private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";
    private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";
    /**
     * Entry grid holding one row per feedback item; showFeedbackInfo clears and refills it and
     * showFeedbackRecallFunc reads its selected row.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String IMAGEAP_FEEDBACK = "imageap_feedback";
    private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";
    private static final String FEEDBACKMSG = "feedbackmsg";

    /**
     * Per-row flag set to "1" or "0" in showFeedbackInfo, marking whether that row's recall
     * control applies to the current user.
     */
    private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
    private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
    private static final String FEEDBACK_CREATORID = "creatorid";
    /**
     * Recall button inside a feedback row; like the add label, click accepts it without consulting
     * btnkeys.
     */
    private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
    private static final String FEEDBACKMOBILE = "wf_feedbackmobile";


    /**
     * Floating form opened for coordinate, transfer, circulation and reminder handling, and for
     * forwarding data returned from the reject form.
     */
    protected static final String WF_APPROVALDEALPAGEMOBILE = "wf_approvaldealpagemobile";

    protected static final String WF_APPROVALREJECTMOBILE = "wf_approvalrejectmobile";

    /**
     * Used three ways: as the transfer button key, as the page cache flag that enables that
     * button, and as the close callback id of the transfer dealing page.
     */
    protected static final String BTNTRANSFER = "btntransfer";
    private static final String GROUPDISCUSS = "groupdiscuss";
    private static final String REVIEWDISCUSS = "reviewdiscuss";

    /**
     * Serves both as the coordinate button key and its enabling cache flag, and as the callback id
     * after a coordinate dealing page closes.
     */
    protected static final String BTNCOORDINATE = "btncoordinate";

    protected static final String BTNCOORTRANSFER = "btncoortransfer";

    /**
     * The picker type and title are cached under these two keys before the picker opens and
     * removed again in showDealDataFromUserF7.
     */
    protected static final String SHOWPAGETYPE = "showPageType";

    protected static final String SHOWPAGETITLE = "showPageTitle";

    protected static final String SHOWUSERF7PAGE = "showUserF7Page";

    protected static final String SHOWUSERF7PAGEFROMWHERE = "showUserF7PageFromWhere";

    /**
     * Marks a picker opened from this page; it is also the close callback id that routes the
     * picker result to showDealDataFromUserF7.
     */
    protected static final String SHOWUSERF7PAGEFROMMAIN = "showUserF7PageFromMain";

    /**
     * When a picker is opened with this marker, its select listener pre-selects users taken from
     * the cached dataItems or from the given ids.
     */
    protected static final String SHOWUSERF7PAGEFROMDETAIL = "showUserF7PageFromDetail";

    // 通过按钮的目录
    private static final String MBARITEM_APPROVAL = "mbaritem_approval";
    // 驳回或不通过按钮的目录
    private static final String MBARITEM_REJECT = "mbaritem_reject";
    // 更多按钮的目录
    private static final String MBARITEM_MORE = "mbaritem_more";
    // 协办按钮的目录
    private static final String MBARITEM_COORDINATE = "mbaritem_coordinate";

    /**
     * Circulation button key and cache flag; the circulation picker is the only picker type
     * allowed on a suspended task.
     */
    protected static final String BTNCIRCULATION = "btncirculation";

    private static final String BTNWITHDRAW = "btnwithdraw";

    protected static final String BTNREMINDER = "btnreminder";

    /**
     * Cache key under which addDynamicApprovalButtonForMob is told to store the comma-joined
     * button keys read back in initialize, onGetControl and the click handlers.
     */
    private static final String BTNKEYS = "btnkeys";

    private static final String CUSTOMPARAMS = "customParams";

    /**
     * Callback id of the feedback form; closedCallBack reloads the feedback list when it sees this
     * id.
     */
    private static final String ADDFEEDBACKCALLBACK = "addfeedbackcallback";

    /**
     * Callback id of the approval opinion form; closedCallBack treats its close the same way as a
     * finished transfer.
     */
    protected static final String APPROVALBTN = "approvalBtn";

    /**
     * Key in the submit parameters holding the reject target data; showDealPageTips reads
     * nextNodeMapList from it.
     */
    protected static final String GETNEXTNODEMAP = "getNextNodeMap";

    protected static final String DECISION = "decision";

    protected static final String ISFROMAPPROVALDEALPAGE = "isFromApprovalDealPage";

    /**
     * Callback id whose returned map is forwarded unchanged to the dealing page, titled as a
     * reject.
     */
    protected static final String FROMREJECTMOBILE = "fromRejectMobile";

    protected static final String NODETEXT = "nodetext";

    protected static final String WF_APPROVALMOBSUCCESS = "wf_approvalmobsuccess";

    protected static final String SUCCESSINFO = "successInfo";

    protected static final String SUCCESSDETAILINFO = "successDetailInfo";

    /**
     * Value returned by the transfer and opinion forms when the user backs out; closedCallBack
     * then leaves the page as it is.
     */
    protected static final String OPERATION_CANCEL = "cancel";

    /**
     * Page cache key that holds the full decision string of a terminate action until the opinion
     * form returns; also compared as a confirm callback id.
     */
    private static final String OPERATEFORTERMINATE = "operateforterminate";

    private static final String BACKCOLORFORAPPROVAL = "#4598F0";

    private static final String FORECOLORFORAPPROVAL = "#FFFFFF";

    /**
     * Comma-joined ids of the users picked for coordination, cached by showValidateCoordinate and
     * forwarded to the dealing page.
     */
    protected static final String USER_IDS = "user_ids";
    private static final String DISCUSS = "discuss";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.setPreOpenForm(e, false);
    }

    /**
     * Calls the parent's releaseURLCommand when the mobile page closes; afterCreateNewData is
     * where sendURLCommand is issued for the task.
     */
    public void afterMobilePageClose(EventObject e) {
        super.releaseURLCommand();
    }

    @Override
    public void afterCreateNewData(EventObject evt) {

        // Any exception raised while building the page is caught at the end and handed to the
        // parent's dealWithExceptionForInitial.
        try {
            getView().setVisible(true, "flexpanelap_billinfo");
            getView().setVisible(false, "userf7control");

            // The mobile flag is written into the shared custom parameter map before
            // getTypeFromParams and getTaskInfoByParams read that map.
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("isPCShow", ISPCSHOWVALUE);
            ApprovalPluginUtil.getTypeFromParams(customParams);
            TaskHandleContext context = getTaskInfoByParams(customParams);
            
            // A missing task ends page building here; the toolbar, bill card and record are not
            // loaded.
            if (!context.getTaskExist()) {
                // The read time is still recorded when the reason is
                // "taskNotExistReason_notExist"; for other reasons nothing is recorded.
                if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
                    ApprovalPluginUtil.callRecordReadTime(context, customParams);
                }
                // 撤回成功后不再弹出任务不存在的提示
                String notShowConfirmTips = this.getPageCache().get("notShowConfirmTips");
                // The entry is "true" only after confirmCallBack has handled a withdraw; a missing
                // entry parses to false, so the not-exist message shows by default.
                if (!Boolean.parseBoolean(notShowConfirmTips)) {
                    String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
                    // The callback id "callBack_withdraw" makes confirmCallBack close the page
                    // whatever button the user presses.
                    getView().showMessage(taskNotExistInfo, MessageTypes.Default,
                            new ConfirmCallBackListener("callBack_withdraw"));
                }
                return;
            }
            // When the helper reports a jump to a different page for this task, the rest of the
            // build is skipped.
            boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(), ISPCSHOWVALUE, this.getView());
            if (jumpToRightPageForApproval) {
                return;
            }
            if (context.getForceRejectTask()) {
                this.getView().showTipNotification(WFMultiLangConstants.getTaskIsForceRejectName());
            }
            // Must run before showInitUserInfo, which reads bizApplierName from the cache to build
            // the title line.
            setPageCacheForApplierInfo(context.getTask());
            // 设置审批页面类型，主要是按钮。
            showDetailPageByType(context);
            // 加载单据视图里配置的卡片进行展示。
            super.loadBillPage(context);
            // 展示审批记录
            super.showApprovalRecord(ISPCSHOWVALUE, true, super.isHideYzj(), true);
            // 展示申请人及单据信息
            this.showInitUserInfo(context);

            showStyleForPanel();
            // 单据视图的扩展按钮在这里进行显示
            showMobileBillForExtendBtn(context);

            // Sent only for an existing task; afterMobilePageClose releases it.
            sendURLCommand(context.getTask());
            this.getView().setVisible(true, "flexpanelap1");
            // Recording the read time comes last, after the page has been built without an
            // exception.
            ApprovalPluginUtil.callRecordReadTime(context, customParams);
        } catch (Exception e) {
            super.dealWithExceptionForInitial(e);
        }
    }

    /**
     * Caches the process starter's id and localized name under bizApplier and bizApplierName for
     * the title and later steps.
     */
    private void setPageCacheForApplierInfo(TaskInfo task) {
        this.getPageCache().put("bizApplier", String.valueOf(task.getStarterId()));
        this.getPageCache().put("bizApplierName", task.getStartName().getLocaleValue());
    }

    /**
     * Sets the rd radius metadata of the two style panels in CSS corner order; "0 10px 10px 0"
     * rounds only the right-hand corners of the left panel and "10px 0 0 10px" only the left-hand
     * corners of the right panel.
     */
    private void showStyleForPanel() {
        Map<String, Object> prop_left = new HashMap<String, Object>(1);
        prop_left.put("rd", "0 10px 10px 0");
        this.getView().updateControlMetadata("flexpanelap_style_left", prop_left);
        Map<String, Object> prop_right = new HashMap<String, Object>(1);
        prop_right.put("rd", "10px 0 0 10px");
        this.getView().updateControlMetadata("flexpanelap_style_right", prop_right);
    }

    @Override
    public void initialize() {
        // initialize runs on every request, so the mobile flag is rewritten into the cache each
        // time.
        this.getPageCache().put("isPCShow", ISPCSHOWVALUE.toString());
        String closeCallBackCache = this.getPageCache().get("closeCallBack");
        String btnkeys = getPageCache().get("btnkeys");
        // Listeners for the cached button keys are added only once: when isInitial is still empty,
        // closeCallBack holds "cancel" and btnkeys is present; isInitial is then set so later
        // requests skip this.
        if (WfUtils.isEmpty(this.getPageCache().get("isInitial")) && 
            WfUtils.isNotEmpty(closeCallBackCache) && "cancel".equals(closeCallBackCache) &&
            WfUtils.isNotEmpty(btnkeys)) {
            this.addClickListeners(btnkeys.split(","));
            this.addItemClickListeners(btnkeys.split(","));
            this.getPageCache().put("isInitial", "true");
        }
        // The feedback label and its recall button are no dynamic buttons; click lets them pass its key filter.
        this.addClickListeners(LABELAP_ADDFEEDBACK, BTN_FEEDBACKRECALL);
        // Sets the localized names of the "more" and reject bar items in the cache on each
        // request, before any button building reads them.
        this.initializeApprovalSetting();
    }

    private void initializeApprovalSetting() {
        // Starts from the parent's default setting map, overrides two names, and hands the map
        // back to the parent to cache; addDynamicButtons and its helpers read mbaritem_morename
        // and mbaritem_rejectname.
        Map<String, String> map = super.getApprovalDefaultSetting();
        map.put("mbaritem_morename",
            ResManager.loadKDString("更多", "ApprovalPageMobPlugin_9", "bos-wf-formplugin", new Object[0]));
        map.put("mbaritem_rejectname",
            ResManager.loadKDString("退回", "ApprovalPageMobPlugin_8", "bos-wf-formplugin", new Object[0]));
        super.setPageCacheForApprovalSetting(map);
    }

    private void showDetailPageByType(TaskHandleContext context) {
        // The cached task type decides both the status image and which button builder runs.
        String type = this.getPageCache().get("tasktype");
        this.setPageCacheForImageByType(type);
        Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
        Boolean fromHistory = Boolean.parseBoolean(getPageCache().get("fromHistory"));
        // The view-only branch is taken for onlyView, for "applyed", for a "toHandle" task opened
        // from history, or when isBillExist is absent or false; for example type "toHandle" with
        // fromHistory "true" gets view buttons only.
        if ((onlyView || "applyed".equals(type) || (fromHistory && "toHandle".equals(type)))
            || !Boolean.parseBoolean(this.getPageCache().get("isBillExist"))) {
            logger.debug("是查看状态");
            getView().setVisible(true, MTOOLBARAPBUTTNOS);
            getView().setVisible(true, LABELAP_ADDFEEDBACK);
            this.addDynamicButtonsInView(type, context);
        } else {
            // For a non-audit element opened through isFromDingDing, a "toHandle" task is treated
            // as "toApply" and the cache is updated so later readers see the new type.
            if (isFromDingDing() && !AuditTask.class.isInstance(context.getFlowElement()) && "toHandle".equals(type)) {
                type = "toApply";
                this.getPageCache().put("tasktype", type);
            }
            getView().setVisible(true, MTOOLBARAPBUTTNOS);
            getView().setVisible(true, LABELAP_ADDFEEDBACK);
            // Audit settings are cached only when the page was not opened from history.
            if (!fromHistory) {
                super.setPageCacheForAudit(context);
            }
            // 添加动态按钮,可以传前台传过来的task任务的is_taskcoordinate参数
            this.addDynamicButtons(type, context.getTaskCoordinate(), context.getTaskId());
        }
    }

    /**
     * 查看状态下添加动态按钮：撤回、讨论及“更多”下拉中的按钮。
     *
     * @param type
     * @param context
     */
    private void addDynamicButtonsInView(String type, TaskHandleContext context) {
        // Builds the view-only toolbar: an optional withdraw bar item, discussion items, and a
        // "more" bar item whose dropdown holds the flowchart, optional pre-computation and
        // optional all-records entries.
        String backColor = "#ffffff";
        String foreColor = "#1D1D1D";
        ArrayList<ApprovalButtonSetting> settingList = new ArrayList<>();
        StringBuilder btnkeys = new StringBuilder();

        Boolean onlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
        // The user checked for withdraw is the current user when the task is a coordinate task of
        // type "handled", and the cached assignee otherwise.
        boolean showWithdraw = super.isShowWithdraw(this.getPageCache().get("processInstanceId"),
            context.getTaskCoordinate() && "handled".equals(context.getType()) ? RequestContext.get().getUserId()
                : this.getPageCache().get("assigneeid"));

        // The raw "onlyView" custom parameter is read here; when it is true no withdraw button is
        // added at all.
        Object isCirculateTaskStr = this.getView().getFormShowParameter().getCustomParam("onlyView");
        boolean isCirculateTask = null != isCirculateTaskStr && Boolean.parseBoolean(isCirculateTaskStr.toString());
        boolean participant = CoordinateRecordUtil
                .isParticipant(context.getTaskId(), RequestContext.get().getUserId(), "coordinate");
        if (!isCirculateTask) {
            // 协办撤回按钮
            if (context.getTaskCoordinate() && participant) {
                // A coordinate participant gets the withdraw button only after leaving a
                // coordinate comment and when showWithdraw allows it.
                if (CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")
                        && showWithdraw) {
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
                            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
                            this.getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor, foreColor,
                            PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
                }
                // 已办撤回
            } else if (!context.getPcShow() && "handled".equals(context.getType())) {
                // Outside coordination, the withdraw button is considered only for handled tasks
                // on a non-PC page, with the same comment and showWithdraw checks.
                if (CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")
                        && showWithdraw) {
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
                            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
                            this.getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor, foreColor,
                            PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
                }
            }
        }

        this.addDynamicButtonsForDiscuss(btnkeys, backColor, foreColor, settingList);

        // The "more" bar item must be added before the dropdown items that name MBARITEM_MORE as
        // their parent.
        ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null,
            this.getPageCache().get("mbaritem_morename"), MBARITEM_MORE, backColor, foreColor,
            PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());

        ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART, "btnviewflowchart",
            this.getPageCache().get("btnviewflowchartname"),
            PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
        if (super.canShowPreComputerBtn()) {// 流程预计算按钮
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR, "btnprecomputator",
                this.getPageCache().get("btnprecomputator"),
                PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
        }

        // 所有审批流转记录按钮
        boolean show = this.showAllApprovalRecord();
        if (show) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ALL_APPROVAL_RECORD, "btnallapprovalrecord",
                this.getPageCache().get("btnallapprovalrecord"),
                PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
        }

        // The type passed is always "applyed", whatever type the page had, so the view-only layout
        // is used.
        super.addDynamicApprovalButtonForMob("applyed", settingList, btnkeys.toString(), MTOOLBARAP, BTNKEYS);
    }

    /**
     * 添加动态按钮
     *
     * @param type
     * @param isTaskCoordinate：表明当前是否是协办状态。
     */
    private void addDynamicButtons(String type, Boolean isTaskCoordinate, Long taskId) {
        // Builds the toolbar for an actionable page; button settings go into settingList and their
        // keys into btnkeys, and both are handed to the parent at the end.
        ArrayList<ApprovalButtonSetting> settingList = new ArrayList<>();
        // Cached as "true" or "false"; closedCallBack reads it after a coordinate page closes, and
        // showDealPageInfoForUserF7 forwards it.
        this.getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());
        String backColor = "#ffffff";
        String foreColor = "#1D1D1D";
        StringBuilder btnkeys = new StringBuilder();

        // An empty type is handled like "toHandle": a coordinate task gets the coordinate bar
        // item, any other task gets decision and discussion buttons, and both get the "more"
        // dropdown.
        if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
            if (isTaskCoordinate) {
                ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
                    ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE, this.getPageCache().get(
                        "mbaritem_coordinatename"), MBARITEM_COORDINATE, backColor,
                    foreColor);
            } else {
                // 决策
                this.addDynamicButtonsForDecision(btnkeys, backColor, foreColor, settingList);
                //讨论
                this.addDynamicButtonsForDiscuss(btnkeys, backColor, foreColor, settingList);
            }
            addDynamicButtonsForMore(btnkeys, backColor, foreColor, isTaskCoordinate, settingList);
        } else if ("handled".equals(type)) {
            // A handled task gets withdraw only when isShowWithdraw allows it for the cached
            // process instance and assignee.
            if (super.isShowWithdraw(this.getPageCache().get("processInstanceId"), this.getPageCache().get("assigneeid"))) {
                ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
                        ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
                        this.getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor, foreColor,
                        PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
            }

            this.addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, settingList);
        } else if ("toApply".equals(type)) {
            // Withdraw and reminder are offered for "toApply" only while the runtime process
            // instance still exists; either way the view-flow dropdown follows.
            String processInstanceId = this.getPageCache().get("processInstanceId");
            if (WfUtils.isNotEmpty(processInstanceId)) {
                ExecutionEntity entity = this.getRuntimeService()
                    .getProcessInstance(Long.valueOf(processInstanceId));
                if (entity != null) { // 流程存在
                    // 撤回
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
                            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
                            this.getPageCache().get("btnwithdrawprocessname"), BTNWITHDRAW, backColor, foreColor,
                            PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
                    // 催办
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
                            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REMINDER,
                            this.getPageCache().get("btnremindername"), BTNREMINDER, backColor, foreColor,
                            PictureResourceEnum.MOBILE_APPROVAL_REMIND.getValue());
                }
            }
            this.addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, settingList);
        }

        super.addDynamicApprovalButtonForMob(type, settingList, btnkeys.toString(), MTOOLBARAP, BTNKEYS);
    }

    /**
     * 根据当前的查看类型设置Page缓存图片cache和cache的值
     *
     * @param type
     */
    private void setPageCacheForImageByType(String type) {
        // Chooses the status image control and its URL from the task type and, for handled tasks,
        // from the historic process instance, and caches toolbar and withdraw flags.
        String imageName = null;
        String imageValue = null;
        Boolean isShowMToolbar = true;
        Boolean isShowWithdraw = true;
        String imageType = null;
        String lang = RequestContext.get().getLang().toString();
        // An empty type or "toHandle" shows the to-do image with the unaudited state.
        if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
            imageName = IMAGEAP_TODO;
            imageType = UNAUDITED;
            imageValue = this.getPictureResource(imageType, lang);
        } else if ("handled".equals(type)) {
            String processInstanceId = this.getPageCache().get("processInstanceId");
            if (WfUtils.isNotEmpty(processInstanceId)) {
                HistoricProcessInstanceEntity entity = this.getHistoryService()
                    .getHistoricProcessInstance(Long.valueOf(processInstanceId));
                if (null != entity) {
                    Date endTime = entity.getEndTime();
                    // No end time means the process is still running, so a handled task shows the
                    // processing state.
                    if (null == endTime) {
                        imageName = IMAGEAP_TODO;
                        imageType = PROCESSING;
                        imageValue = this.getPictureResource(imageType, lang);
                    } else {
                        // A finished process hides the toolbar and withdraw through the cached
                        // flags.
                        isShowWithdraw = false;
                        isShowMToolbar = false;
                        String reason = entity.getDeleteReason();
                        // An empty delete reason counts as completed; a reason containing
                        // "terminate end event" counts as not passed; any other reason leaves no
                        // image chosen.
                        if (WfUtils.isEmpty(reason)) {
                            imageName = IMAGEAP_COMP;
                            imageType = COMPLETED;
                            imageValue = this.getPictureResource(imageType, lang);
                        } else if (reason.contains("terminate end event")) {
                            imageName = IMAGEAP_COMP;
                            imageType = NOT_PASS;
                            imageValue = this.getPictureResource(imageType, lang);
                        }
                    }
                }
            }
        } else if ("toApply".equals(type)) {
            imageName = IMAGEAP_TODO;
            imageType = PROCESSING;
            imageValue = this.getPictureResource(imageType, lang);
        }
        // Both the control key and its URL are cached; showInitUserInfo reads "imageName" and then
        // the URL stored under that key.
        if (WfUtils.isNotEmpty(imageName) && WfUtils.isNotEmpty(imageValue)) {
            this.getPageCache().put("imageName", imageName);
            this.getPageCache().put(imageName, imageValue);
        }
        // When no URL could be resolved the image control is hidden, for example for a language
        // other than the three handled ones.
        if (WfUtils.isEmpty(imageValue)) {
            this.getView().setVisible(false, imageName);
        }
        this.getPageCache().put("isShowMToolbar", isShowMToolbar.toString());
        this.getPageCache().put("isShowWithdraw", isShowWithdraw.toString());
    }

    /**
     * 获取所要加载的图片地址
     *
     * @param imageType
     * @param lang
     * @return 返回图片地址
     */
    private String getPictureResource(String imageType, String lang) {
        // Maps a state and a language to a picture URL: zh_CN, zh_TW and en_US each have their own
        // images, any other language returns null, and an unmatched state keeps the English
        // unaudited default; "zh_TW" with the processing state yields the traditional-Chinese
        // pending-on image.
        String ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
            switch (imageType) {
                case UNAUDITED: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_CN.getValue();
                    break;
                }
                case PROCESSING: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_CN.getValue();
                    break;
                }
                case NOT_PASS: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_CN.getValue();
                    break;
                }
                case COMPLETED: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_CN.getValue();
                    break;
                }
            }
        } else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang)) {
            switch (imageType) {
                case UNAUDITED: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_TW.getValue();
                    break;
                }
                case PROCESSING: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_TW.getValue();
                    break;
                }
                case NOT_PASS: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_TW.getValue();
                    break;
                }
                case COMPLETED: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_TW.getValue();
                    break;
                }
            }
        } else if (Locale.US.toString().equals(lang)) {
            switch (imageType) {
                case UNAUDITED: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();
                    break;
                }
                case PROCESSING: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_US.getValue();
                    break;
                }
                case NOT_PASS: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_US.getValue();
                    break;
                }
                case COMPLETED: {
                    ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_US.getValue();
                    break;
                }
            }
        }else {
            ret = null;
        }
        return ret;
    }

    /**
     * 添加动态按钮for分组讨论，在“更多”下拉组中
     * @param btnkeys
     * @param backColor
     * @param foreColor
     * @param settingList
     */
    private void addDynamicButtonsForDiscuss(StringBuilder btnkeys,
        String backColor, String foreColor,
        ArrayList<ApprovalButtonSetting> settingList) {
        // Adds nothing when isYunzhijiaEnable is false, when isHideYzj is true, or when
        // isHideDiscuess is true.
        if (!WfConfigurationUtil.isYunzhijiaEnable()) {
            return;
        }

        if (super.isHideYzj()) {
            return;
        }
        if (super.isHideDiscuess()) {
            //当没有开启消息按钮以后，讨论这边的动态按钮就不显示了
            return ;
        }

        String groupDiscussImg = PictureResourceEnum.MOBILE_DISCUSS_BAR.getValue();
        Boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
        // When the cached isYunzhijiaTask flag is false only the group discussion item is added;
        // otherwise both the group and review discussion items go under "more".
        if( !isYunzhijiaTask ) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_GROUPDISCUSS, GROUPDISCUSS,
                this.getPageCache().get("groupdiscussname"), null);
            return ;
        }
        ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_GROUPDISCUSS, GROUPDISCUSS,
            this.getPageCache().get("groupdiscussname"), null);
        ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REVIEWDISCUSS, REVIEWDISCUSS,
            this.getPageCache().get("reviewdiscussname"), null);
    }

    /**
     * 添加动态按钮for分组讨论，在“更多”下拉组中
     * @param btnkeys
     * @param settingList
     */
    private int addDynamicButtonsForMoreYunzhijiaDiscuss(StringBuilder btnkeys,
        ArrayList<ApprovalButtonSetting> settingList) {
        // Same guards as addDynamicButtonsForDiscuss, but this variant returns how many dropdown
        // items it added (0, 1 or 2) so the caller can add them to moreBtnNo.
        if (!WfConfigurationUtil.isYunzhijiaEnable()) {
            //未启用云之家，不设置按钮
            return 0;
        }
        if (super.isHideYzj()) {
            return 0;
        }
        if (super.isHideDiscuess()) {
            //当没有开启消息按钮以后，讨论这边的动态按钮就不显示了
            return 0;
        }

        int moreBtnNo = 0;
        String groupDiscussImg = PictureResourceEnum.MOBILE_DISCUSS.getValue();
        ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_GROUPDISCUSS, GROUPDISCUSS,
            this.getPageCache().get("groupdiscussname"), groupDiscussImg);
        moreBtnNo+=1;
        // 云之家任务才显示评审讨论
        boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
        // Review discussion is added only when the cached isYunzhijiaTask flag is true; otherwise
        // the count stops at one.
        if ( !isYunzhijiaTask ) {
            return moreBtnNo ;
        }

        ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REVIEWDISCUSS, REVIEWDISCUSS,
            this.getPageCache().get("reviewdiscussname"), groupDiscussImg);
        moreBtnNo+=1;
        return moreBtnNo ;
    }

    /**
     * 添加动态按钮for DECISION
     *
     * @param btnkeys
     * @param backColor
     * @param foreColor
     * @param settingList
     */
    private void addDynamicButtonsForDecision(StringBuilder btnkeys,
        String backColor, String foreColor,
        ArrayList<ApprovalButtonSetting> settingList) {
        // Approve-type and not-approve-type buttons are collected in separate lists, so in
        // settingList all approve buttons precede reject, terminate and force-reject buttons
        // regardless of decisionList order.
        ArrayList<ApprovalButtonSetting> settingListApp = new ArrayList<>(1);
        ArrayList<ApprovalButtonSetting> settingListNotApp = new ArrayList<>(1);
        // 获取决策信息
        @SuppressWarnings("unchecked")
        Map<String, Object> decisionsInfoMap = SerializationUtils
            .fromJsonString(this.getPageCache().get("decisionsInfoMap"), Map.class);
        // The decision data comes from the cached JSON decisionsInfoMap; with no decisionList
        // entries no decision buttons are added.
        List<Map<String, Object>> decisionList = (List<Map<String, Object>>)decisionsInfoMap
            .get("decisionList");
        if (null == decisionList || decisionList.isEmpty()) {
            return;
        }
        String approvalUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE.getValue();
        String rejectUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE_NOT.getValue();
        /**
         * 判断是否大于了一个类型的按钮，是的话都需要添加更多按钮。
         */
        @SuppressWarnings("unchecked")
        Map<String, Boolean> decisionIsMore = (Map<String, Boolean>)decisionsInfoMap
            .get("decisionIsMore");
        // When a flag is true, a grouping bar item is created and every decision of that kind
        // becomes a dropdown item under it; when false, each decision becomes its own bar item.
        Boolean decisionApprovalMore = decisionIsMore.get("decisionApprovalMore");
        Boolean decisionNotApprovalMore = decisionIsMore.get("decisionNotApprovalMore");
        if (decisionApprovalMore) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListApp, btnkeys,
                ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_APPROVE,
                this.getPageCache().get("mbaritem_approvalname"), MBARITEM_APPROVAL, backColor,
                foreColor, approvalUrl);
        }

        if (decisionNotApprovalMore) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListNotApp, btnkeys,
                ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_REJECT,
                this.getPageCache().get("mbaritem_rejectname"), MBARITEM_REJECT, backColor, foreColor,
                rejectUrl);
        }
        String decision = null;
        String auditName = null;
        String auditNumber = null;
        String auditType = null;
        for (Map<String, Object> decisionItem : decisionList) {
            // Each value has the form name_and_number_and_type, with the literal "null" for an
            // absent part; "Agree_and_A01_and_approve" gives name Agree, number A01 and type
            // approve.
            decision = (String)decisionItem.get("approvaldecisionvalue");
            auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
            auditNumber =
                decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
            auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
            // The decision number becomes the button key, so a later click passes it to
            // showApprovalBtn, which looks up number + "mobMode" in the cache.
            if ("approve".equals(auditType)) {
                if (decisionApprovalMore) {
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingListApp, btnkeys,
                        MBARITEM_APPROVAL, auditType, auditNumber, auditName,
                        null);
                } else {
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListApp, btnkeys,
                        auditType, auditName, auditNumber, backColor, foreColor, approvalUrl);
                }
            } else if ("reject".equals(auditType) || "terminate".equals(auditType)
                || "forceReject".equals(auditType)) {
                if (decisionNotApprovalMore) {
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingListNotApp, btnkeys,
                        MBARITEM_REJECT, auditType, auditNumber, auditName, null);
                } else {
                    ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingListNotApp, btnkeys,
                        auditType, auditName, auditNumber, backColor, foreColor, rejectUrl);
                }

            }
        }
        if (!settingListApp.isEmpty()) {
            settingList.addAll(settingListApp);
        }
        if (!settingListNotApp.isEmpty()) {
            settingList.addAll(settingListNotApp);
        }
    }

    /**
     * Builds the "more" bar item and its dropdown for an actionable task and caches the dropdown
     * entry count as moreBtnNo.
     */
    private void addDynamicButtonsForMore(StringBuilder btnkeys, String backColor, String foreColor,
        Boolean isTaskCoordinate, ArrayList<ApprovalButtonSetting> settingList) {
        ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null,
            this.getPageCache().get("mbaritem_morename"), MBARITEM_MORE, backColor, foreColor,
            PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());
        Integer moreBtnNo = 0;

        Boolean manualSuspend = Boolean.parseBoolean(this.getPageCache().get("manualSuspend"));

        // Extension buttons are added only when getAuditTaskElements returns an AuditTask.
        if (AuditTask.class.isInstance(getAuditTaskElements())) {
            Integer extendBtnsCount = this.addDynamicButtonsForMoreExtendBtns(btnkeys, settingList);
            moreBtnNo += extendBtnsCount;
        }

        // Transfer requires a non-coordinate task, its cache flag, and no manual suspension.
        if (!isTaskCoordinate) {

            // 转交按钮
            Boolean btntransferVisible = Boolean.parseBoolean(this.getPageCache().get(BTNTRANSFER));
            // 手动暂停时不显示转交
            if (btntransferVisible  && !manualSuspend) {
                ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                    ApprovalButtonSetting.BUSINESSSCENE_BUTTON_TRANSFER, BTNTRANSFER,
                    this.getPageCache().get("btntransfername"), PictureResourceEnum.MOBILE_TRANSFER.getValue());
                moreBtnNo += 1;
            }

        }

        // 抄送按钮
        if (Boolean.parseBoolean(this.getPageCache().get(BTNCIRCULATION))) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_CIRCULATION, BTNCIRCULATION,
                this.getPageCache().get("btncirculationname"), PictureResourceEnum.MOBILE_TRANSFER.getValue());

            moreBtnNo += 1;
        }

        // 协办按钮
        if (Boolean.parseBoolean(this.getPageCache().get(BTNCOORDINATE))
            &&  !isTaskCoordinate &&  !manualSuspend) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE, BTNCOORDINATE,
                this.getPageCache().get("btncoordinatename"), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());

            moreBtnNo += 1;
        } else if ( Boolean.parseBoolean(this.getPageCache().get("isAllowTransfer"))
            && isTaskCoordinate &&  !manualSuspend) {
            // 协办转交
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORTRANSFER, BTNCOORTRANSFER,
                this.getPageCache().get("btncoordinatetransfername"), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());

            moreBtnNo += 1;
        }

        // 加签按钮显示判断条件，后台设置加签、不是协办人、引擎不是暂停状态
        Boolean isAllowAddSign = Boolean.parseBoolean(this.getPageCache().get("allowaddsign"));
        if (isAllowAddSign  && !isTaskCoordinate  && !manualSuspend) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ADDSIGN, "btnaddsign",
                this.getPageCache().get("btnaddsignname"), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
            moreBtnNo += 1;
        }

        // 查看流程图按钮
        ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART, "btnviewflowchart",
            this.getPageCache().get("btnviewflowchartname"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
        moreBtnNo += 1;


        if (super.canShowPreComputerBtn()) {// 流程预计算按钮
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR, "btnprecomputator",
                this.getPageCache().get("btnprecomputator"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
            moreBtnNo += 1;
        }

        // 所有审批流转记录按钮
        if (this.showAllApprovalRecord()) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ALL_APPROVAL_RECORD, "btnallapprovalrecord",
                this.getPageCache().get("btnallapprovalrecord"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
            moreBtnNo += 1;
        }
        this.getPageCache().put("moreBtnNo", moreBtnNo.toString());
    }

    private Integer addDynamicButtonsForMoreExtendBtns(StringBuilder btnkeys,
        ArrayList<ApprovalButtonSetting> settingList) {
        // Returns how many extension buttons were added; zero when the form key ends with "&mfm",
        // when a bill-summary form key meets a configuration that disallows extensions, or when
        // showExtbtns is explicitly "false".
        Integer extendBtnsCount = 0;
        String formkey = this.getPageCache().get("realFormKey");
        if (formkey.endsWith("&mfm")) {
            return extendBtnsCount;
        }
        // 单据摘要不支持扩展按钮时不添加
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns() && WfUtils.isNotEmpty(formkey)
            && (formkey.endsWith("$") || formkey.contains("billSummary"))) {
            return extendBtnsCount;
        }

        String btnImgUrl = null;
        String isShowExtendBtns = this.getPageCache().get("showExtbtns");
        // A missing showExtbtns entry does not block extension buttons; only an explicit false
        // value does.
        if (null != isShowExtendBtns && !Boolean.parseBoolean(isShowExtendBtns)) {
            return extendBtnsCount;
        }
        List<ExtendBtn> extendBtns = super.getExtendBtns();
        if (null == extendBtns || 0 == extendBtns.size()) {
            return extendBtnsCount;
        }
        for (ExtendBtn extendBtn : extendBtns) {
            // Buttons whose display type is "pc" are skipped; each other one uses its operation
            // number as both scene and key, with a default image when it has no image URL.
            if ("pc".equals(extendBtn.getDisplayType())) {
                continue;
            }
            btnImgUrl = extendBtn.getBtnImgUrl();
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                extendBtn.getOperationNumber(), extendBtn.getOperationNumber(), extendBtn.getBtnName(),
                WfUtils.isNotEmpty(btnImgUrl) ? btnImgUrl
                    : PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
            extendBtnsCount += 1;
        }
        return extendBtnsCount;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Attaches click and item-click listeners to controls whose key occurs in the comma-joined
        // btnkeys string, creating a bare Button when the framework supplies none.
        if (null == e) {
            return;
        }
        String key = e.getKey();
        String btnkeys = this.getPageCache().get("btnkeys");
        // The test is a substring check against the joined key string, not a match on a single
        // list element.
        if (null == btnkeys || !btnkeys.contains(key)) {
            return;
        }
        Button btn = (Button)e.getControl();
        if (null == btn) {
            btn = new Button();
            btn.setKey(key);
            e.setControl(btn);
        }
        btn.addClickListener(this);
        btn.addItemClickListener(this);
    }

    /**
     * 按钮菜单的事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        // Item keys are lowercased before they are compared with btnkeys and the case labels.
        String id = evt.getItemKey().toLowerCase();
        logger.info("ApprovalPageMobilePluginNew.itemClick 事件：" + id);

        String btnkeys = this.getPageCache().get("btnkeys");
        if (null == btnkeys || !btnkeys.contains(id)) {
            return;
        }
        //用户被禁用，不能操作
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        if (!userEnable) {
            this.getView().showTipNotification(ResManager
                .loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin",new Object[0]));
            return;
        }

        CloseCallBack callBack = null;
        // Transfer, coordinate and add-sign first require permission for "wf_participant"; without
        // it the click is ignored here.
        if ((BTNTRANSFER.equals(id) || BTNCOORDINATE.equals(id) || "btnaddsign".equals(id))
                && !super.canDoOperation("wf_participant", true)) {
            return;
        }
        switch (id) {
            case BTNTRANSFER: {
                // 显示转交界面
                // 撤回委托确认页面
                if (WfUtils.isEmpty(this.getPageCache().get("taskid"))) {
                    return;
                }
                // The picker opens through a lambda given to the delegate-recall confirm helper;
                // confirmCallBack also handles "tranDeleTaskRecall" with the same picker call.
                ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf(this.getPageCache().get("taskid")),
                    () -> this.showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(),
                        SHOWUSERF7PAGEFROMMAIN, null, new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN)),
                    this.getView(), "tranDeleTaskRecall");
                break;
            }
            case BTNCIRCULATION: {
                // 显示抄送界面
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                this.showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(),
                    SHOWUSERF7PAGEFROMMAIN, null, callBack);
                break;
            }

            // 显示协办界面 协办撤回委托恢复
            case BTNCOORDINATE: {
                if (WfUtils.isEmpty(this.getPageCache().get("taskid"))) {
                    return;
                }
                ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.parseLong(this.getPageCache().get("taskid")),
                    () -> this.showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(),
                        SHOWUSERF7PAGEFROMMAIN, null, new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN)),
                    this.getView(), "cooDeleTaskRecall");
                break;
            }
            case BTNCOORTRANSFER: {
                // 显示转交界面
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                // Coordinate transfer reuses the coordinate picker type, so its result later goes
                // through the coordinate validation and the BTNCOORDINATE callback.
                this.showUserF7PageByType("audittype_coordinate", WFMultiLangConstants.getCoTransferName(), SHOWUSERF7PAGEFROMMAIN,
                    null, callBack);
                break;
            }
            case "btnaddsign": {
                // 显示加签界面,加签委托撤回确认
                ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf(this.getPageCache().get("taskid")),() -> this.showAddSignPageMobile(), this.getView(), "addsignDeleTaskRecall");
                break;
            }    
            case GROUPDISCUSS: {
                super.showGroupDiscussFunc();
                break;
            }
            case REVIEWDISCUSS: {
                super.showReviewDiscussFunc();
                break;
            }
            case "btnviewflowchart":
                showViewFlowChartFunc();
                break;
            case "btnprecomputator":
                showViewPreComputatorFunc();
                break;
             // 所有审批流转记录按钮
            case "btnallapprovalrecord": {
                MobileApprovalRecordParam param = buildAllApprovalRecord(super.isHideYzj(),true);
                showAllApprovalRecordPage(param);
                break;
            }
            default:
                // Any other key is an extension or decision dropdown item; the source button's key
                // tells which: items under MBARITEM_MORE are extension operations passed to
                // showExtenBtns.
                Object source = evt.getSource();
                if (Button.class.isInstance(source)) {
                    if (MBARITEM_MORE.equals(((Button)source).getKey())) {
                        super.showExtenBtns(id);
                        return;
                    }

                    if (!super.canDoOperation("wf_participant", true)) {
                        return;
                    }

                    if (needDoSign()) {
                        return;
                    }
                    // The chosen key is cached so that confirmCallBack can call showApprovalBtn
                    // with it for "submitDeleTaskRecall".
                    this.getPageCache().put("approvalTypeKey",id);
                    ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf(this.getPageCache().get("taskid")),() -> this.showApprovalBtn(id,null), this.getView(), "submitDeleTaskRecall");

                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {

        // The key keeps its original case as auditNumber for the approval lookup, while a
        // lowercased copy drives the key check and the switch.
        Button btn = (Button)evt.getSource();
        String auditNumber = btn.getKey();
        logger.info("ApprovalPageMobilePluginNew.click 事件：" + auditNumber);
        String id = btn.getKey().toLowerCase();
        String btnkeys = this.getPageCache().get("btnkeys");

        // The feedback label and recall button pass without a btnkeys entry, since they are not
        // built as dynamic buttons.
        if (!LABELAP_ADDFEEDBACK.equals(id) && !BTN_FEEDBACKRECALL.equals(id) && (null == btnkeys || !btnkeys.contains(id))) {
            return;
        }
        //用户被禁用，不能操作
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        // Same disabled-user check as itemClick, applied before any button action runs.
        if (!userEnable) {
            this.getView().showTipNotification(ResManager
                .loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin",new Object[0]));
            return;
        }

        switch (id) {
            case LABELAP_ADDFEEDBACK: {
                this.showAddFeedbackClickHandler();
                break;
            }
            case BTN_FEEDBACKRECALL: {
                // 撤回反馈
                this.showFeedbackRecallFunc();
                break;
            }
            // Withdraw and reminder first open a Yes/No confirm whose callback id is the button
            // key; the work is done in confirmCallBack.
            case BTNWITHDRAW: {
                this.showConfirmFunc(BTNWITHDRAW);
                break;
            }
            case BTNREMINDER: {
                this.showConfirmFunc(BTNREMINDER);
                break;
            }
            case MBARITEM_COORDINATE: {
                if (!super.canDoOperation("wf_participant", true)) {
                    return;
                }
                this.showCoordinateFunc();
                break;
            }
            case GROUPDISCUSS : {
                // 显示分组讨论
                this.showGroupDiscussFunc();
                break;
            }
            case REVIEWDISCUSS : {
                // 显示评审讨论
                this.showReviewDiscussFunc();
                break;
            }
            case "btnviewflowchart":
                showViewFlowChartFunc();
                break;
            case "btnprecomputator":
                showViewPreComputatorFunc();
                break;
            // Any other key is treated as a decision button; its original-case key is stored in
            // the view's page cache so confirmCallBack can fall back to it.
            default:
                // 决策
                if (!super.canDoOperation("wf_participant", true)) {
                    return;
                }

                if (needDoSign()) {
                    return;
                }
                this.getView().getPageCache().put("submitDeleTaskRecall_auditNumber",auditNumber);
                ApprovalPluginUtil.showRecallDelegateConfirmPage(
                    Long.valueOf(this.getPageCache().get("taskid")), () -> this.showApprovalBtn(auditNumber, null),
                    this.getView(), "submitDeleTaskRecall");
                break;
        }
    }

    private void showCoordinateFunc() {
        // Opens the coordinate reply form only when the required-field check passes and the task
        // exists both as a wf_task row and as a coordinate record; either miss shows the same
        // not-found tip.
        boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(), null);
        if (!requiredValidatorSuccess) {
            return;
        }
        //获取当前任务并进行操作
        String taskId = this.getPageCache().get("taskid");
        boolean exists = WfBOUtil.existByORM("wf_task", taskId);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。",
                "ApprovalPageMobPlugin_30", "bos-wf-formplugin", new Object[0]));
            return;
        }
        exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskId));
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。",
                "ApprovalPageMobPlugin_30", "bos-wf-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("taskid", taskId);
        customParam.put("auditType", "audittype_coordinaterp");
        customParam.put(NODETEXT, this.getCurrentNodeText());
        customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
        customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
        customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
        customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("billPageId", this.getPageCache().get("billPageId"));
        customParam.put("isPCShow", this.getPageCache().get("isPCShow"));

        // The apptype is copied from the cached form show parameter JSON only when that entry is
        // present.
        String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
        if (WfUtils.isNotEmpty(formShowParameter)) {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> mapData = SerializationUtils.fromJsonString(formShowParameter, Map.class);
            String apptype = mapData.get(CUSPARAMS).get(APPTYPE);
            customParam.put(APPTYPE, apptype);
        }
        this.initBillSummaryBillInfo(customParam);
        // The form is opened with callback id MBARITEM_COORDINATE, which closedCallBack answers by
        // closing or refreshing this page.
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam,
            String.format(ResManager.loadKDString("进行%s", "ApprovalPageMobPlugin_17",
                "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCoordinateName()), this.getPluginName(), MBARITEM_COORDINATE, this.getView());
    }

    private void showConfirmFunc(String btnName) {

        // Builds a Yes/No confirm whose callback id is the button name, with a withdraw or
        // reminder title; confirmCallBack then performs the action.
        String title = null;
        if (BTNWITHDRAW.equals(btnName)) {
            title = ResManager.loadKDString("确定要撤回任务吗？", "ApprovalPageMobPlugin_14",
                "bos-wf-formplugin", new Object[0]);
        } else if (BTNREMINDER.equals(btnName)) {
            title = String.format(
                ResManager.loadKDString("确定要“%s”吗？", "ApprovalPageMobPlugin_15",
                    "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getUrgeName());
        }
        this.getView().showConfirm(title, MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnName));
    }

    private void showReminderFunc() {

        // The cached process instance id is passed as the execution id for the reminder query.
        Long executionId = Long.valueOf(this.getPageCache().get("processInstanceId"));
        Map<String, Object> returnInfo =
            ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""), "query");
        Object message = returnInfo.get("message");
        // A non-empty message means the reminder cannot proceed and is shown as an error;
        // otherwise the non-user keys are removed so only per-user entries remain for
        // getReminderData.
        if (!WfUtils.isEmptyString(message)) {
            this.getView().showErrorNotification(message.toString());
        } else {
            returnInfo.remove("message");
            returnInfo.remove("allUserIdList");
            returnInfo.remove("allUserName");
            returnInfo.remove("procInstId");
            returnInfo.remove("validUserName");
            returnInfo.remove("displayTask");
            List<Map<String, Object>> returnDataList = getReminderData(returnInfo);
            showDealPageInfoForUserF7(returnDataList, "audittype_reminder", WfConfigurationUtil.getUrgeName());
        }
    }

    private List<Map<String, Object>> getReminderData(Map<String, Object> returnInfo) {

        // Turns every remaining map value into a list element; an empty or absent map yields an
        // empty list rather than null.
        List<Map<String, Object>> returnDataList = null;
        if (WfUtils.isNotEmptyForMap(returnInfo)) {
            returnDataList = new ArrayList<Map<String, Object>>(returnInfo.size());
            Set<Map.Entry<String, Object>> infoSet = returnInfo.entrySet();
            if (null != infoSet) {
                for (Map.Entry<String, Object> entry : returnInfo.entrySet()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> value = (Map<String, Object>)entry.getValue();
                    returnDataList.add(value);
                }
            }
        }
        if (WfUtils.isEmptyForCollection(returnDataList)) {
            returnDataList = new ArrayList<Map<String, Object>>();
        }
        return returnDataList;
    }

    protected List<Map<String, Object>> getReturnDataListFromUserF7(List<Object> returnUserIds, String type) {

        // Only Long ids are used; for "approve" each user gets its own map, for other types all
        // users are merged into one map with comma-joined ids and names and the first user's
        // avatar, so ids 11 and 12 named A and B give "11,12" and "A,B".
        List<Map<String, Object>> returnDataList = new ArrayList<Map<String, Object>>();
        Map<String, Object> returnDataMap = null;
        Map<String, Object> userInfo = null;
        String showUserAvatar = null;
        Long userId = null;
        Object userName = null;
        StringBuilder showUserUserId = new StringBuilder();
        StringBuilder showUserUserName = new StringBuilder();
        for (Object returnId : returnUserIds) {
            if (returnId instanceof Long) {
                userId = (Long)returnId;
                userInfo = TaskUtils.getUserInfo(userId);

                logger.info("showUserF7PageByType--endSelectEventListener--userInfo:          " + userInfo);
                if (null != userInfo) {
                    if (null == showUserAvatar) {
                        showUserAvatar = userInfo.get("avatar").toString();
                    }
                    userName = userInfo.get("username");
                    if ("approve".equals(type)) {
                        // 审核人，单个
                        returnDataMap = new HashMap<>();
                        returnDataMap.put("returnDataUserId", userId);
                        returnDataMap.put("returnDataUserName", userName);
                        returnDataList.add(returnDataMap);
                    } else {
                        // 逗号”,“分隔的格式
                        showUserUserId.append(userId).append(',');
                        showUserUserName.append(userName).append(',');
                    }
                }
            }
        }
        if ("approve".equals(type)) {
            // 审核人，单个
            return returnDataList;
        }
        returnDataMap = new HashMap<>();
        returnDataMap.put("avatar", showUserAvatar);
        // The trailing comma left by the loop is cut off by taking all but the last character.
        returnDataMap.put("returnDataUserId", showUserUserId.substring(0, showUserUserId.length() - 1));
        returnDataMap.put("returnDataUserName", showUserUserName.substring(0, showUserUserName.length() - 1));
        logger.info("showUserF7PageByType--endSelectEventListener--returnDataMap:          " + returnDataMap);
        returnDataList.add(returnDataMap);
        logger.info("showUserF7PageByType--endSelectEventListener--returnDataList:          " + returnDataList);
        return returnDataList;
    }

    protected void showUserF7PageByType(String type, String title, String fromWherePage,
        List<Object> selectedUserIds, CloseCallBack callBack) {
        String taskId = this.getPageCache().get("taskid");
        //挂起状态下，除抄送外不能操作
        if (!"audittype_circulation".equals(type) && TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString(
                    "该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPageMobPlugin_43",
                    "bos-wf-formplugin", new Object[0]),
                title));
            return;
        }
        UserEdit userEdit = (UserEdit)this.getView().getControl(USERF7CONTROL);
        // 设置是否可以多选用户
        boolean isMultiple = false;
        if ("audittype_circulation".equals(type) || "approve".equals(type)
            || "audittype_coordinate".equals(type)) {
            isMultiple = true;
        }
        userEdit.setUserF7MultipleSelect(isMultiple);

        // The listener runs when the selection dialog is built, setting multi-select again,
        // optional pre-selection and the close callback the picker reports to.
        Consumer<DataSelectEvent> dataSelectEventListener = new Consumer<DataSelectEvent>() {
            @Override
            public void accept(DataSelectEvent t) {
                // 设置是否可以多选用户
                boolean isMultiple = false;
                if ("audittype_circulation".equals(type) || "approve".equals(type)
                    || "audittype_coordinate".equals(type)) {
                    isMultiple = true;
                }
                t.setMultiple(isMultiple);
                if (ApprovalPageMobPlugin.SHOWUSERF7PAGEFROMDETAIL.equals(fromWherePage)) {
                    List<Object> selectedValues = null;
                    // For approve the given ids are pre-selected; otherwise the first
                    // nextNodeMapList entry of the cached dataItems JSON supplies comma-joined
                    // ids.
                    if ("approve".equals(type)) {
                        // 审核人，单个
                        selectedValues = selectedUserIds;
                    } else {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> customParam =
                            SerializationUtils.fromJsonString(ApprovalPageMobPlugin.this.getPageCache().get("dataItems"), Map.class);

                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> returnDataList =
                            (List<Map<String, Object>>)customParam.get("nextNodeMapList");
                        Map<String, Object> returnData = returnDataList.get(0);
                        String selectOpenIds = returnData.get("returnDataUserId").toString();
                        Object[] openIds = selectOpenIds.split(",");
                        selectedValues = Arrays.asList(openIds);
                    }
                    t.setSelectedValues(selectedValues);
                }
                t.setCloseCallBack(callBack);
            }
        };
        userEdit.addDataSelectEventListener(dataSelectEventListener);
        // Type and title are cached so that showDealDataFromUserF7 can read them once the picker
        // closes.
        this.getPageCache().put(SHOWPAGETYPE, type);
        this.getPageCache().put(SHOWPAGETITLE, title);
        this.getPageCache().put(SHOWUSERF7PAGE, "true");
        this.getPageCache().put(SHOWUSERF7PAGEFROMWHERE, fromWherePage);
        userEdit.setMustInput(true);

        // Transfer, circulation and coordinate pickers are limited to enabled users of the same
        // user type as the current user; if that type filter cannot be built, a tip is shown and
        // the picker is not opened.
        if ("auditType_transfer".equals(type) || "audittype_circulation".equals(type)
            || "audittype_coordinate".equals(type)) {
            List<QFilter> Filters = new ArrayList<>(1);
            QFilter qFilter1 = new QFilter("isforbidden", "=", false);// 启用
            Filters.add(qFilter1);
            QFilter qfilter = UserShowFormUtil.getUserFilterByCurUserType();
            if (qfilter == null) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("无法确定您的人员类型，请及时联系管理员处理。", "UserShowFormUtil_1",
                        "bos-wf-formplugin", new Object[0]));
                return;
            }
            Filters.add(qfilter);// 控制人员只能转用本人的同类型人员
            // A custom event may change the filters; they are applied only when the result is
            // non-empty.
            List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), Filters);
            if (null != qFilters && !qFilters.isEmpty()) {
                userEdit.setQFilters(qFilters);
            }
        }
        userEdit.showDataSelect();
    }

    /**
     * 添加反馈信息的处理
     */
    private void showAddFeedbackClickHandler() {
        // Opens the feedback form for the cached business key and process instance; its close
        // callback reloads the feedback list through showFeedbackInfo.
        String formId = FEEDBACKMOBILE;
        ShowType showType = ShowType.Floating;
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("processInstanceId", Long.valueOf(this.getPageCache().get("processInstanceId")));

        ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam,
            ResManager.loadKDString("添加附加说明", "ApprovalPageMobPlugin_3", "bos-wf-formplugin",
                new Object[0]),
            this.getPluginName(), ADDFEEDBACKCALLBACK, this.getView());
    }

    /**
     * 点击后调用的方法。
     *
     * @param auditNumber：page中cache保存的动作编号，“通过”、“不同意”等
     */
    @SuppressWarnings("unchecked")
    public void showApprovalBtn(String auditNumber, TaskHandleContext context) {

        try {
            String taskId = this.getPageCache().get("taskid");
            // A suspended task stops the action before any form opens.
            if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
                this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，请稍后再试或联系管理员。",
                        "ApprovalPageMobPlugin_42", "bos-wf-formplugin", new Object[0]));
                return;
            }
            // The decision string is cached under the button key plus "mobMode"; a missing entry
            // leaves decision null and ends the method after the required-field check.
            String decision = (String)this.getPageCache().get(auditNumber + "mobMode");

            boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(), decision);
            if (!requiredValidatorSuccess) {
                return;
            }

            String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
            Map<String, Map<String, String>> mapData =
                SerializationUtils.fromJsonString(formShowParameter, Map.class);
            // apptype and mobileMobFlag are read from the CustomParams of the cached form show
            // parameter and forwarded to the opinion form.
            Object apptypeObj = mapData.get(CUSPARAMS).get(APPTYPE);
            String apptype = ApprovalPluginUtil.getApptype(apptypeObj);
            Object mobileMobFlag = mapData.get(CUSPARAMS).get("mobileMobFlag");

            if (!WfUtils.isNotEmpty(decision)) {
                return;
            }
            String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
            String auditNumber_true =
                    decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
            // 如果是终止按钮，需要弹出审批意见、需要根据终止简单的审批意见信息处理；
            if ("terminate".equals(auditType)) {
                this.getPageCache().put(OPERATEFORTERMINATE, decision);
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("taskid", this.getPageCache().get("taskid"));
                customParam.put("auditType", auditType);
                customParam.put("auditNumber", auditNumber_true);
                customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
                customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
                customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
                customParam.put("apptype", apptype);
                if (mobileMobFlag != null) {
                    customParam.put("mobileMobFlag", mobileMobFlag);
                }
                customParam.put("isPCShow", this.getPageCache().get("isPCShow"));
                customParam.put("category", this.getPageCache().get("category"));
                customParam.put("type", mapData.get(CUSPARAMS).get("type"));
                ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, "wf_approvalopiniondet_mob",
                        customParam, ResManager.loadKDString("审批意见", "ApprovalPageMobPlugin_20",
                        "bos-wf-formplugin", new Object[0]), getPluginName(), "terminate", this.getView());
                return;
            }
            String formId = null;
            ShowType showType = null;
            String auditName = ResManager.loadKDString("审批意见", "ApprovalPageMobPlugin_20", "bos-wf-formplugin",new Object[0]);
            Map<String, Object> getNextNodeMap = null;
            String callBackId = null;
            // Reject and force-reject load the reachable target nodes; other decision types pass a
            // null node map.
            if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
                Map<String, Object> nextUserTaskNodeMap = super.getNextNodeData(auditNumber_true,auditType,context);
                //驳回移动端只保留第一个节点
                if (WfUtils.isNotEmptyForMap(nextUserTaskNodeMap)) {
                    Object dataItemsObj = nextUserTaskNodeMap.get("dataItems");
                    if (dataItemsObj instanceof List) {
                        List dataItem = (List) dataItemsObj;
                        if (WfUtils.isNotEmptyForCollection(dataItem)) {
                            List dataItemN = new ArrayList<>();
                            dataItemN.add(dataItem.get(0));
                            nextUserTaskNodeMap.put("dataItems",dataItemN);
                        }

                    }

                }
                getNextNodeMap = super.getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber_true, context);
            }

            formId = "wf_approvalopiniondet_mob";
            showType = ShowType.Floating;
            callBackId = APPROVALBTN;

            Map<String, Object> customParam =
                    this.getSumbitDataParams(getNextNodeMap, auditType, decision, auditNumber_true);
            customParam.put("apptype", apptype);
            if (mobileMobFlag != null) {
                customParam.put("mobileMobFlag", mobileMobFlag);
            }
            customParam.put("type", mapData.get(CUSPARAMS).get("type"));
            this.initBillSummaryBillInfo(customParam);
            // When showDealPageTips reports a reject with no target node, the opinion form is not
            // opened.
            boolean tips = showDealPageTips(auditType, customParam);
            if (!tips) {
                // The full parameter map is cached as JSON under approvalmobtest before the
                // opinion form opens.
                this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
                ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam, auditName,
                        getPluginName(), callBackId, this.getView());
            }
        } catch (Exception e) {
            // Message-service errors are reported by their message; any other exception is shown
            // with its stack trace.
            if (e instanceof WFMessageServiceException) {
                this.getView().showErrorNotification(((WFMessageServiceException)e).getMessage());
                return;
            }
            this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("系统异常。",
                    "ApprovalPageMobPlugin_26", "bos-wf-formplugin", new Object[0]));
        }

    }

    private String showSubmitTerminate() {

        // Submits the cached terminate decision with no extra variables.
        return this.showSubmitTerminate(null);
    }

    private String showSubmitTerminate(Map<String, Object> variables) {

        // Returns a success text after completing the task, or null when the task is gone, hidden,
        // or completion throws; callers show success only for a non-empty result.
        String successMsg = null;
        String decision = (String)this.getPageCache().get(OPERATEFORTERMINATE);
        // Splits the cached decision into name, number and type, with the literal "null" mapped to
        // a real null.
        String auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
        String auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
        String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];

        Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put("auditNumber", auditNumber);
        mapParams.put("auditName", auditName);
        mapParams.put("auditType", auditType);

        // The opinion text returned by the opinion form is used as the audit message; a blank text
        // falls back to the localized terminate word.
        String terminateMsg = (String)this.getPageCache().get("terminatemsg");
        if (StringUtils.isNotBlank(terminateMsg)) {
            mapParams.put("auditMessage", terminateMsg);
        } else {
            mapParams.put("auditMessage",
                ResManager.loadKDString("终止", "ApprovalPageMobPlugin_21", "bos-wf-formplugin",new Object[0]));
        }
        mapParams.put("dynType", "auditAbort");

        //处理终端
        mapParams.put("terminal", super.getTerminalWay("mobile"));
        // Variables returned by the opinion form are merged last, so they override any same-named
        // entry set above.
        if (WfUtils.isNotEmptyForMap(variables)) {
            mapParams.putAll(variables);
        }

        try {
            TaskService taskService = super.getTaskService();
            TaskEntity task =
                    (TaskEntity)taskService.getTask(Long.parseLong(this.getPageCache().get("taskid")));
            // A task that is missing or not displayed has already been handled, so a tip is shown
            // and nothing is submitted.
            if (task == null || !task.isDisplay()) {
                this.getView().showTipNotification(ResManager.loadKDString("该任务已被处理。",
                        "ApprovalPluginNew_60", "bos-wf-formplugin",new Object[0]));
                return successMsg;
            }

            taskService.updateBillAndComplete(Long.valueOf(this.getPageCache().get("taskid")),null,
                mapParams);
            successMsg = ApprovalPluginUtil.getSuccessTips(ResManager.loadKDString("终止",
                "ApprovalPageMobPlugin_23", "bos-wf-formplugin", new Object[0]), null);
        } catch (Exception e) {
            // Each workflow exception type gets its own message; a not-found error gets the
            // already-handled message.
            if (e instanceof WFBizOperationException) {
                this.getView().showOperationResult(((WFBizOperationException)e).getOperationResult());
            } else if (e instanceof WFBizException) {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                        ResManager.loadKDString("执行业务操作时发生未知异常。",
                        "ApprovalPageMobPlugin_24", "bos-wf-formplugin", new Object[0]));
            } else if (e instanceof WFEngineException) {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                        ResManager.loadKDString("工作流引擎异常。",
                        "ApprovalPageMobPlugin_25", "bos-wf-formplugin", new Object[0]));
            } else if (e instanceof WFObjectNotFoundException) {
                this.getView().showMessage(WFMultiLangConstants.getTaskAlreadyDealName());
            } else {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                        ResManager.loadKDString("系统异常。",
                        "ApprovalPageMobPlugin_26", "bos-wf-formplugin", new Object[0]));
            }

            return successMsg;
        }
        return successMsg;
    }

    private boolean showDealPageTips(String auditType, Map<String, Object> customParam) {

        // Returns true only for a plain reject whose nextNodeMapList is absent or empty, after
        // showing a three-second tip; the caller then skips the opinion form.
        Boolean showDealPage = true;
        if ("reject".equals(auditType)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> getNextNodeMap = (Map<String, Object>)customParam.get(GETNEXTNODEMAP);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> nextNodeMapList =
                (List<Map<String, Object>>)getNextNodeMap.get("nextNodeMapList");
            showDealPage = null != nextNodeMapList && 0 != nextNodeMapList.size();
            if (!showDealPage) {
                this.getView().showTipNotification(ResManager.loadKDString("无“可驳回的节点”。",
                        "ApprovalPageMobPlugin_27", "bos-wf-formplugin",new Object[0]), 3000);
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> getSumbitDataParams(Map<String, Object> getNextNodeMap,
        String auditType, String decision, String auditNumber) {

        // Collects the submit parameters from the node map, the decision parts and about twenty
        // page cache entries; any missing cache entry is passed on as null.
        Map<String, Object> customParam = new HashMap<>(20);
        customParam.put(GETNEXTNODEMAP, getNextNodeMap);
        customParam.put("auditType", auditType);
        customParam.put(DECISION, decision);
        customParam.put("taskid", this.getPageCache().get("taskid"));
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
        customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));
        customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
        customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
        customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
        customParam.put("category", this.getPageCache().get("category"));
        customParam.put("isPCShow", this.getPageCache().get("isPCShow"));
        customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
        customParam.put("billPageId", this.getPageCache().get("billPageId"));
        customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
        customParam.put("auditNumber", auditNumber);
        customParam.put("validateOperation", this.getPageCache().get("validateOperation"));
        customParam.put("SUSPENSIONSTATE", this.getPageCache().get("SUSPENSIONSTATE"));
        customParam.put("ACTIVESTATE", this.getPageCache().get("ACTIVESTATE"));
        customParam.put("BILLNO", this.getPageCache().get("BILLNO"));
        customParam.put("entitynumber", this.getPageCache().get("entitynumber"));
        customParam.put("decisionsInfoMap", this.getPageCache().get("decisionsInfoMap"));
        return customParam;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // Dispatches on the callback id of the form that just closed; the picker id is compared
        // without case, the others exactly.
        String actionId = e.getActionId();
        String operation = null;
        logger.info("ApprovalPageMobPlugin.closedCallBack actionId:" + actionId);
        if (SHOWUSERF7PAGEFROMMAIN.equalsIgnoreCase(actionId)) {
            this.showDealDataFromUserF7(e);
        } else if (ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId)) {
            this.showFeedbackInfo();
        } else if (FROMREJECTMOBILE.equals(actionId)) {
            ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE,
                (Map<String, Object>)e.getReturnData(), ResManager.loadKDString("驳回",
                    "ApprovalPageMobPlugin_28", "bos-wf-formplugin",new Object[0]),
                this.getPluginName(), APPROVALBTN, this.getView());
        }
        // 转交或审批意见页面关闭后，判断是否取消，再刷新或关闭当前页面
        else if (BTNTRANSFER.equals(actionId) || APPROVALBTN.equals(actionId)) {
                // A cancel result leaves the page unchanged; otherwise the page closes if the
                // helper reports it, or else it is refreshed in view mode or closed to the to-do
                // page.
                operation = (String)e.getReturnData();
                if (OPERATION_CANCEL.equals(operation)) {
                    return;
                }
                boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
                if (success) {
                    return;
                }
                if (super.isShowPageForView()) {
                    super.showPageForView(MTOOLBARAPBUTTNOS);
                } else {
                    Map<String, Object> customParams =
                        this.getView().getFormShowParameter().getCustomParams();
                    // 首先判断从哪里来的，如果是转交需要带上是转交的参数，改成查看状态
                    if (BTNTRANSFER.equals(actionId)) {
                        customParams.put("onlyView", true);
                        customParams.put("taskId", this.getPageCache().get("taskid"));
                        customParams.put("type", "toHandle");
                    }
                    // 关闭当前页面并跳转待办页面
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                }
                // Records the returned operation; initialize compares this entry with "cancel"
                // before registering button listeners.
                this.getPageCache().put("closeCallBack", operation);
        } else if (MBARITEM_COORDINATE.equals(actionId)) {
            boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
            if (success) {
                return;
            }
            if (super.isShowPageForView()) {
                super.showPageForView(MTOOLBARAPBUTTNOS);
            } else {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("onlyView", true);
                ApprovalPluginUtil.showAfterClosePage(this.getView());
            }
        } else if (BTNCOORDINATE.equals(actionId)) {
            // 如果当前任务是协办类的任务就关闭当前页面
            boolean isTaskCoordinate =
                    Boolean.parseBoolean(this.getPageCache().get("is_taskcoordinate"));
            if (isTaskCoordinate) {
                boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
                if (success) {
                    return;
                }
                if (super.isShowPageForView()) {
                    super.showPageForView(MTOOLBARAPBUTTNOS);
                } else {
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                }
            }
        } else if ("showAddSignPageCallBack".equals(actionId)) {
            //加签成功后的提示信息
            Map<String, Object> result = (Map<String, Object>) e.getReturnData();
            // Add-sign type "2" reports success on this view; type "1" reports it on the parent
            // view, sends the parent a form action, and then closes or refreshes this page.
            if (result != null && "addsignsucces".equals((String) result.get("addsignsucces"))) {
            	String addSignType = (String)result.get("addsigntype");
            	if (this.getView().getParentView() != null) {
            		if ("2".equals(addSignType)) {
            			this.getView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
                    } else if ("1".equals(addSignType)) {
                    	this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
            	}
            	if ("1".equals(addSignType)) {
	                boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
	                if (success) {
	                    return;
	                }
	                if (super.isShowPageForView()) {
	                    super.showPageForView(MTOOLBARAPBUTTNOS);
	                } else {
	                    ApprovalPluginUtil.showAfterClosePage(this.getView());
	                }
            	}
            }
        } else if ("terminate".equals(actionId)) {
            // The terminate form returns the opinion text and optional variables; the text is
            // cached for showSubmitTerminate and the page closes only after a non-empty success
            // text.
            Object returnData = e.getReturnData();
            if (returnData != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnMap = (Map<String, Object>)returnData;
                this.getPageCache().put("terminatemsg",
                        (String)returnMap.get("terminatemsg"));
                @SuppressWarnings("unchecked")
                Map<String, Object> variables =
                        (Map<String, Object>)returnMap.get("terminalVariables");
                String successMsg = this.showSubmitTerminate(variables);
                if (WfUtils.isNotEmpty(successMsg)) {
                    boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
                    if (success) {
                        return;
                    }
                    this.getView().showSuccessNotification(successMsg);
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                    super.showPageForView(MTOOLBARAPBUTTNOS);
                }
            }
        }
    }

    private void showDealDataFromUserF7(ClosedCallBackEvent e) {

        // Acts only on a non-empty ListSelectedRowCollection; its primary keys become the chosen
        // user ids.
        ListSelectedRowCollection returnDatas = null;
        Object returnData = e.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            returnDatas = (ListSelectedRowCollection)returnData;
        }

        if (null == returnDatas || 0 == returnDatas.size()) {
            return;
        }
        List<Object> returnUserIds = Arrays.asList(returnDatas.getPrimaryKeyValues());
        logger.info("showUserF7PageByType--endSelectEventListener--t.getData():          " + returnData);
        logger.info("showUserF7PageByType--endSelectEventListener--returnOpenIds:          " + returnDatas);
        String type = this.getPageCache().get(SHOWPAGETYPE);
        String title = this.getPageCache().get(SHOWPAGETITLE);
        // The cached type and title are removed as soon as they are read, so a later picker cannot
        // reuse a stale type.
        this.getPageCache().remove(SHOWPAGETYPE);
        this.getPageCache().remove(SHOWPAGETITLE);
        if (null == returnUserIds || 0 == returnUserIds.size()) {
            return;
        }
        List<Map<String, Object>> returnDataList = this.getReturnDataListFromUserF7(returnUserIds, type);
        this.showDealPageInfoForUserF7(returnDataList, type, title);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // The parent handler runs first for every callback; "callBack_withdraw" then closes the
        // page whatever the result was.
        super.confirmCallBack(messageBoxClosedEvent);
        String successMsg = null;
        MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        logger.info(String.format("ApprovalPageMobPlugin.confirmCallBack callBackId is %s", callBackId));
        if ("callBack_withdraw".equals(callBackId)) {//关闭当前页面的处理
            ApprovalPluginUtil.showAfterClosePage(this.getView());
            return ;
        }
        // 只支持是和确认的按钮
        if (!MessageBoxResult.Yes.equals(messageResult) && !MessageBoxResult.OK.equals(messageResult)) {
            return;
        }
        // 催办确认
        if (BTNREMINDER.equals(callBackId)) {
            this.showReminderFunc();
        } else if ("tranDeleTaskRecall".equals(callBackId)) {
            this.showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(),
                ApprovalPageMobPlugin.SHOWUSERF7PAGEFROMMAIN, null, new CloseCallBack(this, ApprovalPageMobPlugin.SHOWUSERF7PAGEFROMMAIN));
        } else if ("cooDeleTaskRecall".equals(callBackId)) {
            this.showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(),
                ApprovalPageMobPlugin.SHOWUSERF7PAGEFROMMAIN, null, new CloseCallBack(this, ApprovalPageMobPlugin.SHOWUSERF7PAGEFROMMAIN));
        } else if ("addsignDeleTaskRecall".equals(callBackId)) {
            this.showAddSignPageMobile();
        } else if ("submitDeleTaskRecall".equals(callBackId) || callBackId.equals("submitDeleTaskRecall")){
            String key = this.getPageCache().get("approvalTypeKey");
            key = WfUtils.isEmpty(key)?this.getPageCache().get("submitDeleTaskRecall_auditNumber"):key;

            this.showApprovalBtn(key, null);
        } else {
            if (BTNWITHDRAW.equals(callBackId)) {
                Long executionId = null;
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // The execution id comes from the "taskId" custom parameter when present,
                // otherwise from the cached executionid.
                Object executionIdObj = customParams.get("taskId");
                if (!WfUtils.isEmptyString(executionIdObj)) {
                    executionId = Long.valueOf(executionIdObj.toString());
                } else {
                    executionId = Long.valueOf(this.getPageCache().get("executionid"));
                }
                Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
                //任务撤回的时候，需要做终极拦截和判断
                boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(taskId, RequestContext.get().getUserId());
                // Withdrawing a coordinate record goes through ordered checks: a deleted task is
                // withdrawn as handled only for a historic participant, while a live task is
                // refused if a coordinate record is still open, if the user is a current
                // participant, if it was transferred, or if the user never coordinated it.
                if (isCoordianteRecored) {
                    boolean exist = QueryServiceHelper.exists("wf_task",taskId);
                    if (!exist) {
                        boolean isHiparticipant = CoordinateRecordUtil
                                .isHiparticipant(taskId, RequestContext.get().getUserId(), "participant");
                        if(isHiparticipant){
                            successMsg = ApprovalPluginUtil.showWithdrawFunc("handled", taskId, null, this.getView());
                            if (WfUtils.isNotEmpty(successMsg)) {
                                this.getView().showSuccessNotification(successMsg);
                                ApprovalPluginUtil.showAfterClosePage(this.getView());
                            }
                            // This branch returns before notShowConfirmTips is set, closing the
                            // page itself on success.
                            return ;
                        }else{
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("任务已处理，不能撤回。",
                                            "ApprovalPageMobPlugin_35", "bos-wf-formplugin", new Object[0]));
                            return ;
                        }
                    }
                    exist = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
                    if(exist){
                        this.getView()
                                .showTipNotification(String.format(ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。",
                                                "ApprovalPageMobPlugin_36", "bos-wf-formplugin", new Object[0]),
                                        WfConfigurationUtil.getCoordinateName() ,WfConfigurationUtil.getCoordinateName()));
                        return ;
                    }
                	boolean isParticipant = CoordinateRecordUtil
                            .isParticipant(taskId, RequestContext.get().getUserId(), "participant");
                    if(isParticipant){
                        this.getView()
                                .showTipNotification(String.format(ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。",
                                                APPROVAL_PAGE_MOB_PLUGIN_37, "bos-wf-formplugin", new Object[0]),
                                        WfConfigurationUtil.getCoordinateName()));
                        return ;
                    }
                    Boolean isTransfered = CoordinateRecordUtil
                            .isTransfered(taskId, RequestContext.get().getUserId());
                    if(isTransfered){
                        this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("“%2$s”任务不能撤回，您已经将任务“%1$s”给其他人。",
                                               "ApprovalPageMobPlugin_38", "bos-wf-formplugin", new Object[0]),
                                      WfConfigurationUtil.getTransferName(),WfConfigurationUtil.getCoordinateName()));
                        return ;
                    }
                    boolean isHiparticipant = CoordinateRecordUtil
                            .isHiparticipant(taskId, RequestContext.get().getUserId(), "coordinate");
                    if(!isHiparticipant){
                        this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("任务可能%1$s给您，但已被撤回，%2$s任务不能撤回。",
                                        "ApprovalPageMobPlugin_39", "bos-wf-formplugin", new Object[0]),
                                        WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
                        return ;
                    }
                    WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
                    successMsg = wfService.getTaskService().taskCoordinateWithdraw(taskId);
                } else {
                    //非协办中的撤回功能,撤回功能只允许任务办理人进行操作。
                    if (WfUtils.isNotEmpty(taskId) && !WfPermUtils.isTaskAssignee(taskId,RequestContext.get().getCurrUserId())) {
                        this.getView().showTipNotification(ResManager.loadKDString("您不是任务办理人，无权操作。", "WorkflowTCDataPlugin_43", "bos-wf-formplugin", new Object[0]));
                    } else {
                        successMsg = ApprovalPluginUtil.showWithdrawFunc(this.getPageCache().get("tasktype"), taskId, executionId,
                            this.getView());
                    }
                }
                //撤回后不再弹出任务不存在的提示
                this.getPageCache().put("notShowConfirmTips", "true");
            } else if (OPERATEFORTERMINATE.equals(callBackId)) {
                successMsg = this.showSubmitTerminate();
            }
            // A success text from withdraw or terminate shows a notification, closes the page and
            // refreshes the view buttons.
            if (WfUtils.isNotEmpty(successMsg)) {
                this.getView().showSuccessNotification(successMsg);
                ApprovalPluginUtil.showAfterClosePage(this.getView());
                super.showPageForView(MTOOLBARAPBUTTNOS);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void showDealPageInfoForUserF7(Object returnData, String audiType, String title) {
        // 初始化参数，如有特殊的，再特殊处理
        logger.info("showTransferOrCirculationOrReminderInfo接收参数returnData：           " + returnData);
        logger.info("showTransferOrCirculationOrReminderInfo接收参数audiType：           " + audiType);
        logger.info("showTransferOrCirculationOrReminderInfo接收参数title：           " + title);

        List<Map<String, Object>> returnDataList = null;
        Map<String, Object> customParam = new HashMap<>();
        String nodeText = null;
        returnDataList = (List<Map<String, Object>>)returnData;
        // 根据前端返回的数据，判断是转交、抄送、还是催办
        if ("audittype_reminder".equals(audiType)) {
            customParam.put("executionid", Long.valueOf(this.getPageCache().get("processInstanceId")));
        } else {
            // 判断是否是协办页面
            if ("audittype_coordinate".equals(audiType)) {
                // Coordinate picks are validated first; a rejected selection stops before any page
                // opens, and the accepted ids are forwarded from the cache.
                if (!this.showValidateCoordinate(returnDataList)) {
                    return;
                }
                customParam.put(USER_IDS, this.getPageCache().get(USER_IDS));
            }

            logger.info("showTransferOrCirculationOrReminderInfo接收参数returnDataList：           " + returnDataList);
            nodeText = this.getCurrentNodeText();
            customParam.put("taskid", this.getPageCache().get("taskid"));
        }
        customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
        customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
        customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));
        customParam.put("auditType", audiType);
        customParam.put(NODETEXT, nodeText);
        customParam.put("nextNodeMapList", returnDataList);
        logger.info("转交跳转参数：" + customParam);
        // 追加移动端参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Mobile flag and apptype are copied from this page's own custom params when it has any.
        if (WfUtils.isNotEmptyForMap(customParams)) {
            customParam.put("mobileMobFlag", customParams.get("mobileMobFlag"));
            customParam.put(APPTYPE, customParams.get(APPTYPE));
        }
        customParam.put("is_taskcoordinate", this.getPageCache().get("is_taskcoordinate"));
        // Transfer closes back to BTNTRANSFER and coordinate to BTNCOORDINATE; circulation and
        // reminder pass a null callback id, so closedCallBack does nothing for them.
        String callBackId = null;
        if ("auditType_transfer".equals(audiType)) {
            callBackId = BTNTRANSFER;
        } else if ("audittype_coordinate".equals(audiType)) {
            callBackId = BTNCOORDINATE;
        }
        this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam,
            title, this.getPluginName(), callBackId, this.getView());
    }

    private String getCurrentNodeText() {

        // Looks up the BPMN task for the cached process instance, definition and activity key and
        // returns its name.
        Long processInstanceId = Long.valueOf(this.getPageCache().get("processInstanceId"));
        Long processDefinitionId = Long.valueOf(this.getPageCache().get("processDefinitionId"));
        String actId = this.getPageCache().get("taskdefinitionkey");
        Task task = this.getTaskService().getBPMNTaskInfoByProcessInstanceIdAndActId(processInstanceId,
            processDefinitionId, actId);
        logger.info("当前节点名称：" + task.getName());
        return task.getName();
    }

    /**
     * 校验协办邀请的人员，已是任务参与人或协办人时提示错误，否则缓存所选人员ID。
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    protected boolean showValidateCoordinate(List<Map<String, Object>> returnDataList) {

        // An empty result shows an error; otherwise every comma-joined id is checked against the
        // task's participants, and only a selection with no conflict is cached.
        if (returnDataList == null || returnDataList.size() == 0) {
            this.getView()
                .showErrorNotification(
                    String.format(
                        ResManager.loadKDString("选%s人，回传的值为空，请联系管理员。",
                            "ApprovalPageMobPlugin_40", "bos-wf-formplugin", new Object[0]),
                        WfConfigurationUtil.getCoordinateName()));
            return false;
        }
        Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
        Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
        List<String> existPartipanters = new ArrayList<String>();
        List<String> existCoordinaters = new ArrayList<String>();
        StringBuilder userIds = new StringBuilder();
        for (Map<String, Object> userInfo : returnDataList) {
            String returnId = (String)userInfo.get("returnDataUserId");
            String[] returnUserIds = returnId.split(",");
            for (int i = 0; i < returnUserIds.length; i++) {
                long userId = Long.parseLong(returnUserIds[i]);
                // Users listed as "participant" and as "coordinate" are collected apart; a
                // participant conflict is reported even when coordinator conflicts also exist.
                if (null != userInfos.get(userId)) {
                    ILocaleString userName = WfUtils.findUserName(userId);
                    if ("participant".equals(userInfos.get(userId))) {
                        existPartipanters.add(userName.getLocaleValue());
                    }

                    else if ("coordinate".equals(userInfos.get(userId))) {
                        existCoordinaters.add(userName.getLocaleValue());
                    }
                }
                userIds.append(userId).append(',');

            }

        }

        if (existPartipanters.size() > 0) {
            StringBuilder sb = new StringBuilder();
            if (existPartipanters.size() > 0) {
                String name = WfUtils.listToString(existPartipanters, "、");
                sb.append(String.format(
                    ResManager.loadKDString("其中%s为任务参与人，不能邀请协办。", "ApprovalPageMobPlugin_33",
                        "bos-wf-formplugin", new Object[0]),
                    name));
            }
            this.getView().showErrorNotification(sb.toString());
            return false;
        } else if (existCoordinaters.size() > 0) {
            StringBuilder sb = new StringBuilder();
            if (existCoordinaters.size() > 0) {
                // The coordinator names are appended in list form, for example "[A, B]", ahead of
                // the localized message.
                sb.append(existCoordinaters);
                sb.append(String.format(
                    ResManager.loadKDString("为节点的%1$s人,且还未处理%2$s,不能再次邀请%3$s。",
                        "ApprovalPageMobPlugin_34", "bos-wf-formplugin", new Object[0]),
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
            }
            this.getView().showErrorNotification(sb.toString());
            return false;
        }
        // Selecting 5 and 7 with no conflicts caches "5,7"; the trailing comma is cut off.
        this.getPageCache().put(USER_IDS, userIds.substring(0, userIds.length() - 1));
        return true;
    }

    @SuppressWarnings("unchecked")
    protected void showInitUserInfo(TaskHandleContext context) {

        // The title is applicant name, the localized connector and entity name, with spaces around
        // the connector only for en_US; without an applicant name only the entity name is shown.
        String entityName = (String)this.getPageCache().get("entityname");
        String startName = this.getPageCache().get("bizApplierName");
        String billName = "";
        if (WfUtils.isNotEmpty(startName)) {
            String de = ResManager.loadKDString("的", "ApprovalPageMobPlugin_29", "bos-wf-formplugin", new Object[0]);
            billName = startName + de + entityName;
            if (RequestContext.get().getLang().toString().equals(Lang.en_US.toString())) {
                billName = startName + " " + de + " " + entityName;
            }
        } else {
            billName = entityName;
        }

        Label labelap_billname = (Label)this.getControl("billname");
        if (null != labelap_billname) {
            labelap_billname.setText(billName);
        }
        // The status image set in setPageCacheForImageByType is applied and made visible only when
        // a control key was cached.
        String imageap_name = this.getPageCache().get("imageName");
        if (WfUtils.isNotEmpty(imageap_name)) {
            Image imageap = (Image)this.getControl(imageap_name);
            if (null != imageap) {
                imageap.setUrl((String)this.getPageCache().get(imageap_name));
            }
            this.getView().setVisible(true, imageap_name);
        }

        // The applicant avatar is fetched through the workflow service by the process starter's
        // id, and the bill number label takes the cached subjectformob text.
        TaskInfo task = context.getTask();
        Long applierId = task.getStarterId();
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        Map<String, Object> userInfo = wfService.getTaskService().getUserInfosByUserId(applierId);
        Image applierImg = (Image)this.getControl("applierimg");
        if (null != applierImg) {
            applierImg.setUrl((String)userInfo.get("avatar"));
        }
        Label billnoNumber = (Label)this.getControl("billno_number");
        if (null != billnoNumber) {
            billnoNumber.setText(this.getPageCache().get("subjectformob"));
        }
    }

    private void showFeedbackInfo() {

        // 先清空数据体
        IDataModel model = this.getModel();
        String entryName = ENTRYENTITY;
        super.showClearEntryEntity(model, entryName);
        Boolean isShowFeedBack = Boolean.FALSE;
        List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
        if (null != feedbackInfos) {
            // 设置反馈的条数
            Label labelap_feedbackcount = (Label)this.getControl(LABELAP_FEEDBACKCOUNT);
            labelap_feedbackcount.setText(feedbackInfos.size() + "");
            if (0 < feedbackInfos.size()) {
                isShowFeedBack = Boolean.TRUE;
                int i = 0;
                String userid = RequestContext.get().getUserId();
                Boolean onlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
                // Rows are created in one batch and then filled by index in list order.
                model.batchCreateNewEntryRow(entryName, feedbackInfos.size());
                for (Map<String, Object> feedbackInfo : feedbackInfos) {
                    model.setValue(IMAGEAP_FEEDBACK, (String)feedbackInfo.get("avatar"), i);
                    model.setValue(FEEDBACK_USERNAME_FIELD, (String)feedbackInfo.get("username"), i);
                    model.setValue(FEEDBACKMSG, (ILocaleString)feedbackInfo.get(FEEDBACKMSG), i);
                    model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i);
                    // 为了判断是否显示撤回图标
                    if (userid.equals(feedbackInfo.get(FEEDBACK_CREATORID).toString()) &&
                        !onlyView) {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
                    } else {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
                    }
                    i += 1;
                }
            }
        }
        // The grid is visible only when at least one feedback item exists.
        this.getView().setVisible(isShowFeedBack, entryName);
    }

    private void showFeedbackRecallFunc() {
        // 反馈意见撤回处理
        // 每行存放的是不同的反馈意见ID,获取ID,调用撤回此ID的处理
        DynamicObject object = this.getSelectRowData(ENTRYENTITY);
        String feedbackId = (String)object.get("textfield_feedbackid");
        super.deleteFeedbackInfoById(feedbackId);
        this.showFeedbackInfo();

    }

    /**
     * 添加动态按钮for查看流程图按钮，在“更多”下拉组中
     * @param btnkeys
     * @param backColor
     * @param foreColor
     * @param settingList
     */
    private void addDynamicMoreButtonsForViewFlow(StringBuilder btnkeys,
        String backColor, String foreColor,
        ArrayList<ApprovalButtonSetting> settingList) {
        // Builds the "more" dropdown for handled and toApply tasks: flowchart always, then
        // discussion items, pre-computation and all approval records when allowed, caching the
        // total as moreBtnNo.
        ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null,
            this.getPageCache().get("mbaritem_morename"), MBARITEM_MORE, backColor, foreColor,
            PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());

        int moreBtnNo = 0;
        // 查看流程图按钮
        ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
            ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART, "btnviewflowchart",
            this.getPageCache().get("btnviewflowchartname"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
        moreBtnNo += 1;

        // The discussion helper returns how many items it added, so moreBtnNo stays equal to the
        // number of dropdown entries.
        int count =this.addDynamicButtonsForMoreYunzhijiaDiscuss(btnkeys, settingList);
        moreBtnNo += count;


        if (super.canShowPreComputerBtn()) {// 流程预计算按钮
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR, "btnprecomputator",
                this.getPageCache().get("btnprecomputator"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
            moreBtnNo += 1;
        }

        // 所有审批流转记录按钮
        if (this.showAllApprovalRecord()) {
            ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
                ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ALL_APPROVAL_RECORD, "btnallapprovalrecord",
                this.getPageCache().get("btnallapprovalrecord"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
            moreBtnNo += 1;
        }
        this.getPageCache().put("moreBtnNo", String.valueOf(moreBtnNo));
    }

    /**
     * No action is taken for locate events on this page.
     */
    public void locate(LocateEvent event) {

    }

    /**
     * No action is taken for upload events on this page.
     */
    public void uploadFile(EventObject event) {

    }

}
