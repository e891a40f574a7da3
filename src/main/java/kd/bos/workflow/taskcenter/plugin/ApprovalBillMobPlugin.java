/*
 * Runs the mobile approval page for one workflow task. On creation it resolves the task from the
 * form's custom params. If the task is gone it shows a message; otherwise it embeds the bill into
 * one of two panels, picked by whether the record and feedback tabs are configured, and sets
 * toolbar items from the cached task type. State moves through the page cache (tasktype, taskid,
 * processInstanceId, onlyView, isBillExist, isYunzhijiaTask, isTaskExist, businesskey, and one
 * flag per tab). Clicks open confirm dialogs or child forms. confirmCallBack performs the
 * withdraw, and closedCallBack reloads the feedback list or re-shows the bill as view-only.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.events.LocateEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IMobFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.taskcenter.plugin.entity.MobileApprovalRecordParam;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Handles tab selection itself, so each lazily loaded tab is filled only on its first selection.
 */
public class ApprovalBillMobPlugin extends ApprovalPluginNew implements IMobFormPlugin, TabSelectListener {

    /**
     * Target panel for the bill when no tab bar is shown; also the panel whose margins are cleared
     * when the toolbar is hidden, and the fixed target of the view-only reload in closedCallBack.
     */
    private static final String FLEXPANELAP_BILL = "flexpanelap_bill";

    private static final String FLEXPANEL_MOBILELIST = "flexpanel_mobilelist";

    // 移动下面工具栏中的撤回
    private static final String MTOOLBARAP_WITHDRAW = "mtoolbarap_withdraw";

    // 移动 ...里的撤回
    private static final String MBARITEMAP_WITHDRAW = "mbaritemap_withdraw";

    // 流程查看
    private static final String MBARITEMAP_VIEWFLOWCHART = "mbaritemap_viewflowchart";

    // 预算查看
    private static final String MBARITEMAP_PRECOMPUTATOR = "mbaritemap_precomputator";

    // 流程查看预算
    private static final String MBARITEMAP_MORE_VIEWFLOW_PRECOMPUTE = "more_viewflow_precompute";

    // 是否为电脑端查看 false: 否
    private final Boolean ISPCSHOWVALUE = Boolean.FALSE;

    // 手机端查看所有审批记录
    private static final String MBARITEMAP_BTNALLAPPROVALRECORD = "btnallapprovalrecord";

    // 单据容器
    private static final String BILLCONTAINER = "billcontainer";
    // 页签容器
    private static final String TABBARCONTAINER = "tabbarcontainer";
    /**
     * Bill panel used in place of FLEXPANELAP_BILL whenever the tab container is visible.
     */
    private static final String FLEXPANELAP_BILL_TABBAR = "flexpanelap_bill_tabbar";

    // 反馈标签数字显示
    private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";

    /**
     * Entry grid holding one row per feedback item; its selected row supplies the id for a recall.
     */
    private static final String ENTRYENTITY = "entryentity";
    // 反馈列表头像
    private static final String IMAGEAP_FEEDBACK = "imageap_feedback";
    // 用户名
    private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";

    private static final String FEEDBACKMSG = "feedbackmsg";
    // 是否显示撤回反馈 1:显示
    private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
    // 反馈id
    private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
    // 反馈创建人id
    private static final String FEEDBACK_CREATORID = "creatorid";
    // 审批记录
    private static final String TAB_APPROVALRECORD = "tab_approvalrecord";
    // 反馈
    private static final String TAB_FEEDBACK = "tab_feedback";
    // 添加附加说明
    private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";
    // 撤回附加说明
    private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
    // 添加附加说明页面
    private static final String FEEDBACKMOBILE = "wf_feedbackmobile";
    /**
     * Callback id of the add-feedback form; closedCallBack matches it case-insensitively to reload
     * the feedback list.
     */
    private static final String ADDFEEDBACKCALLBACK = "addfeedbackcallback";
    // 打开群讨论
    private static final String GROUPDISCUSS = "groupdiscuss";
    // 启动审核讨论
    private static final String REVIEWDISCUSS = "reviewdiscuss";

    @Override
    public void initialize() {
        // The view-flow/budget menu is registered for both click and item click, so its sub-items
        // reach itemClick by key.
        this.addClickListeners(new String[]{MBARITEMAP_WITHDRAW, MBARITEMAP_MORE_VIEWFLOW_PRECOMPUTE,
            LABELAP_ADDFEEDBACK, BTN_FEEDBACKRECALL});
        this.addItemClickListeners(new String[]{MBARITEMAP_MORE_VIEWFLOW_PRECOMPUTE});
        // Selecting a tab on "tabap" triggers the one-time loading in tabSelected.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Frees what sendURLCommand reserved during afterCreateNewData.
     */
    public void afterMobilePageClose(EventObject e) {
        // 释放URLCOMMAND关联的预留资源
        super.releaseURLCommand();
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            // Hidden before anything else, so the list panel stays hidden on every path, including
            // the early returns and the exception path.
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANEL_MOBILELIST});
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            logger.info("ApprovalBillMobPlugin获取到的参数：" + customParams);
            // 获取传递的参数
            customParams.put("isPCShow", ISPCSHOWVALUE);
            // The lookup sees isPCShow=false, put into the params just above, so the task context
            // is built for the mobile client.
            TaskHandleContext context = super.getTaskInfoByParams(customParams);
            if (!context.getTaskExist()) {
                // Read time is recorded only for the plain not-exist reason; other reasons only
                // show the message.
                if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
                    // 调用记录云之家任务的已读时间
                    ApprovalPluginUtil.callRecordReadTime(context, customParams);
                }
                String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
                // The callback id callBack_withdraw makes confirmCallBack close the page once the
                // message is dismissed.
                this.getView().showMessage(taskNotExistInfo, MessageTypes.Default,
                    new ConfirmCallBackListener("callBack_withdraw"));
                return;
            }
            // 跳转到正确的审批界面
            boolean jumpToRightPageForApproval =
                ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(), ISPCSHOWVALUE, this.getView());
            // If the helper redirected to a different approval page, stop here so this page does
            // not also load the bill.
            if (jumpToRightPageForApproval) {
                return;
            }
            // 移动加载审核记录tabbar
            boolean showMobRecoedTabBar = WfConfigurationUtil.isShowMobRecoedTabBar();
            // 是否展示反馈
            boolean showFeedBackTabBar = WfConfigurationUtil.getShowTabFeedback();
            String billInfoKey = "";
            // With both flags off, the plain bill container is used. Otherwise the tab container
            // is shown and each tab follows its own flag; for example, record on and feedback off
            // shows only the record tab.
            if (!showMobRecoedTabBar && !showFeedBackTabBar) {
                this.getView().setVisible(true, new String[]{BILLCONTAINER});
                this.getView().setVisible(false, new String[]{TABBARCONTAINER});
                billInfoKey = FLEXPANELAP_BILL;
            } else {
                this.getView().setVisible(false, new String[]{BILLCONTAINER});
                this.getView().setVisible(true, new String[]{TABBARCONTAINER});
                billInfoKey = FLEXPANELAP_BILL_TABBAR;
                this.getView().setVisible(showMobRecoedTabBar, new String[]{TAB_APPROVALRECORD});
                this.getView().setVisible(showFeedBackTabBar, new String[]{TAB_FEEDBACK});
            }

            // The type is read from the cached tasktype; the same cached value later drives
            // setMToolBarVisibleByType.
            customParams.put("type", this.getPageCache().get("tasktype"));
            super.showBillInfoForUserTask(ApprovalPluginUtil.getTypeFromParams(customParams),
                new CloseCallBack(this, "approvalbillcallback"), Boolean.FALSE, context, billInfoKey);
            // 设置工具栏按钮
            this.setMToolBarVisibleByType(this.getPageCache().get("tasktype"));
            // 链接实现
            this.sendURLCommand(context.getTask());
            // 调用记录云之家任务的已读时间
            ApprovalPluginUtil.callRecordReadTime(context, customParams);
        } catch (Exception e) {
            // Any failure in the setup above is passed to the base handler instead of propagating.
            super.dealWithExceptionForInitial(e);
        }
    }

    // 单据打开前处理
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Boolean.FALSE tells the base class this is the mobile, not PC, open.
        super.setPreOpenForm(e, Boolean.FALSE);
    }

    // 根据类型设置工具栏按钮是否可见
    private void setMToolBarVisibleByType(String type) {
        // Boolean.parseBoolean returns false for a missing cache value, so an absent onlyView or
        // isBillExist counts as false. The flags below start as toolbar, withdraw and flowchart
        // shown, discussions hidden, and the branches override them.
        boolean isOnlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
        // 工具栏展示
        boolean isShowToolBar = true;
        // 工具栏中的撤回
        boolean isShowWithDraw = true;
        // 流程查看
        boolean isShowViewflowchart = true;
        // 群讨论
        boolean isShowGroupdiscuss = false;
        // 审核讨论
        boolean isShowReviewdiscuss = false;
        // 单据是否存在
        boolean isBillExist = Boolean.parseBoolean(this.getPageCache().get("isBillExist"));
        // When the bill does not exist, the else branch keeps the toolbar and flowchart but hides
        // withdraw.
        if (isBillExist) {
            // View-only: toolbar and flowchart shown, withdraw hidden, and the discussion items
            // decided by configuration.
            if (isOnlyView) {
                isShowToolBar = true;
                isShowWithDraw = false;
                isShowViewflowchart = true;
                // 若在参数中配置云之家隐藏，不显示工具栏上“群讨论”
                if (WfConfigurationUtil.isYunzhijiaEnable() && !super.isHideYzj() && !super.isHideDiscuess()) {
                    // Group discussion needs Yunzhijia enabled and neither hide switch set; review
                    // discussion additionally needs the cached isYunzhijiaTask flag to be true.
                    isShowGroupdiscuss = true;
                    boolean isYunzhijiaTask =
                        Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
                    // 是否是云之家任务
                    if (!isYunzhijiaTask) {
                        isShowReviewdiscuss = false;
                    } else {
                        isShowReviewdiscuss = true;
                    }
                } else {
                    isShowGroupdiscuss = false;
                }
            } else if ("handled".equals(type) || "toApply".equals(type)) {
                // For handled or toApply tasks, withdraw stays visible unless the historic process
                // instance has an end time.
                isShowToolBar = true;
                isShowViewflowchart = true;
                String processInstanceId = this.getPageCache().get("processInstanceId");
                // An empty processInstanceId skips the lookup, which leaves withdraw visible.
                if (WfUtils.isNotEmpty(processInstanceId)) {
                    HistoricProcessInstanceEntity entity = getHistoryService()
                        .getHistoricProcessInstance(Long.valueOf(processInstanceId));
                    if (null != entity && null != entity.getEndTime()) {
                        // 流程已结束
                        isShowWithDraw = false;
                    }
                }

                // 若在参数中配置云之家隐藏，不显示工具栏上“群讨论”
                if (WfConfigurationUtil.isYunzhijiaEnable() && !super.isHideYzj() && !super.isHideDiscuess()) {
                    isShowGroupdiscuss = true;
                    boolean isYunzhijiaTask =
                        Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
                    // 是否是云之家任务
                    if (!isYunzhijiaTask) {
                        isShowReviewdiscuss = false;
                    } else {
                        isShowReviewdiscuss = true;
                    }
                } else {
                    isShowGroupdiscuss = false;
                }
            } else if ("toHandle".equals(type)) {
                // A task still to be handled gets no toolbar, no withdraw and no flowchart menu.
                isShowToolBar = false;
                isShowWithDraw = false;
                isShowViewflowchart = false;
            } else {
                // Any other type: toolbar and flowchart shown, withdraw hidden.
                isShowToolBar = true;
                isShowWithDraw = false;
                isShowViewflowchart = true;
            }
        } else {
            isShowToolBar = true;
            isShowWithDraw = false;
            isShowViewflowchart = true;
        }
        // 设置工具栏是否可见/撤回是否可见
        this.getView().setVisible(isShowToolBar, new String[]{MTOOLBARAP_WITHDRAW});
        // The toolbar and the withdraw item are toggled independently, so the toolbar can show
        // with withdraw hidden.
        this.getView().setVisible(isShowWithDraw, new String[]{MBARITEMAP_WITHDRAW});
        // With the toolbar hidden, the bill panel's style metadata gets empty values for all four
        // margins (r, b, t, l under "m", wrapped under "s").
        if (!isShowToolBar) {
            JSONObject style = new JSONObject();
            JSONObject margin = new JSONObject();
            margin.put("r", "");
            margin.put("b", "");
            margin.put("t", "");
            margin.put("l", "");
            style.put("m", margin);
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("s", style);
            this.getView().updateControlMetadata(FLEXPANELAP_BILL, prop);
        }

        // 流程预算是否可见
        this.getView().setVisible(isShowViewflowchart, new String[]{MBARITEMAP_MORE_VIEWFLOW_PRECOMPUTE});
        // The discussion, budget and all-records items are only toggled when the flowchart menu is
        // shown; otherwise they keep the visibility they already had.
        if (isShowViewflowchart) {
            // 群讨论和审核讨论
            this.getView().setVisible(isShowGroupdiscuss, new String[]{GROUPDISCUSS});
            this.getView().setVisible(isShowReviewdiscuss, new String[]{REVIEWDISCUSS});
            // 根据配置确认是否显示预算查看
            this.getView().setVisible(canShowPreComputerBtn(), new String[]{MBARITEMAP_PRECOMPUTATOR});
            // 所有的审批记录
            this.getView().setVisible(showAllApprovalRecord(), new String[]{MBARITEMAP_BTNALLAPPROVALRECORD});
        }
    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Button, and its key selects the action.
        Button btn = (Button)evt.getSource();
        String btnKey = btn.getKey();
        // The withdraw is not run here. The confirm dialog uses the button key as its callback id
        // so confirmCallBack can match it.
        if (MBARITEMAP_WITHDRAW.equals(btnKey)) { // 收回
            this.getView().showConfirm(
                ResManager.loadKDString("确定要撤回任务吗？", "ApprovalBillMobPlugin_1", "bos-wf-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnKey));
        } else if (LABELAP_ADDFEEDBACK.equals(btnKey)) {
            // 添加附加说明
            showAddFeedbackClickHandler();
        } else if (BTN_FEEDBACKRECALL.equals(btnKey)) {
            // 撤回附加说明
            showFeedbackRecallFunc();
        }
    }

    /**
     * Opens the floating add-feedback form with businesskey and processInstanceId from the cache;
     * its closing returns through ADDFEEDBACKCALLBACK.
     */
    private void showAddFeedbackClickHandler() {
        String formId = FEEDBACKMOBILE;
        String callBackId = ADDFEEDBACKCALLBACK;
        ShowType showType = ShowType.Floating;
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        // Long.valueOf throws NumberFormatException if the cache holds no numeric
        // processInstanceId.
        customParam.put("processInstanceId",
            Long.valueOf(this.getPageCache().get("processInstanceId")));
        ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam,
            ResManager.loadKDString("添加附加说明", "ApprovalPageMobilePluginNew_1", "bos-wf-formplugin", new Object[0]),
            this.getPluginName(), callBackId, this.getView());
    }

    /**
     * 撤回反馈
     *
     */
    private void showFeedbackRecallFunc() {
        // Takes the id from the hidden field that showFeedbackInfo wrote into each row of the
        // selected entry.
        DynamicObject object = this.getSelectRowData(ENTRYENTITY);
        String feedbackId = (String)object.get(TEXTFIELD_FEEDBACKID);
        // 删除反馈信息
        super.deleteFeedbackInfoById(feedbackId);
        // The list is rebuilt after the delete so the rows and the count label drop the recalled
        // item.
        showFeedbackInfo();

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Menu item keys are dispatched here; unknown keys are ignored.
        String btnKey = evt.getItemKey();
        switch (btnKey) {
            case MBARITEMAP_VIEWFLOWCHART:
                viewFlowChart();
                break;
            case MBARITEMAP_PRECOMPUTATOR:
                showViewPreComputatorFunc();
                break;
            case MBARITEMAP_BTNALLAPPROVALRECORD:
                // Builds the record params with the base class's hide-Yunzhijia setting and false
                // as the second flag.
                MobileApprovalRecordParam param = buildAllApprovalRecord(super.isHideYzj(), false);
                showAllApprovalRecordPage(param);
                break;
            case GROUPDISCUSS:
                super.showGroupDiscussFunc();
                break;
            case REVIEWDISCUSS:
                super.showReviewDiscussFunc();
                break;
            default:
                break;
        }
    }

    /**
     * 查看流程图
     *
     */
    private void viewFlowChart() {
        // Uses the cached processInstanceId string as-is.
        ViewFlowchartUtil.viewFlowChartOnMobile(this.getView(),
            this.getPageCache().get("processInstanceId"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Base handling runs first; this class then adds its own callbacks.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Closing the not-exist message closes the page whatever button was pressed, before the
        // Yes check below.
        if ("callBack_withdraw".equals(callBackId)) {
            ApprovalPluginUtil.showAfterClosePage(this.getView());
            return;
        }

        // Only a Yes answer to the withdraw confirm acts, using the cached tasktype and taskid.
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            if (MBARITEMAP_WITHDRAW.equals(callBackId)) {
                // 撤回
                String successMsg = ApprovalPluginUtil.showWithdrawFunc(
                    this.getPageCache().get("tasktype"),
                    Long.valueOf(this.getPageCache().get("taskid")), null, this.getView());
                // A non-empty message means the withdraw succeeded: notify and close. An empty one
                // leaves the page open.
                if (WfUtils.isNotEmpty(successMsg)) {
                    this.getView().showSuccessNotification(successMsg);
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // If the helper closed the page after a task submit, nothing else runs.
        boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
        if (success) {
            return;
        }
        String actionId = e.getActionId();
        // The add-feedback form closing only refreshes the feedback list.
        if (ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId)) {
            showFeedbackInfo();
            return;
        }
        // In view mode, the bill is reloaded for the cached taskid as a handled, view-only task.
        // It always goes into FLEXPANELAP_BILL, whatever the tab configuration, and the toolbar is
        // hidden.
        if (super.isShowPageForView()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            logger.info("ApprovalBillMobPlugin获取到的参数：" + customParams);
            // 获取传递的参数
            customParams.put("taskId", this.getPageCache().get("taskid"));
            customParams.put("type", "handled");
            customParams.put("onlyView", true);
            customParams.put("isPCShow", ISPCSHOWVALUE);
            TaskHandleContext context = super.getTaskInfoByParams(customParams);
            super.showBillInfoForUserTask(ApprovalPluginUtil.getTypeFromParams(customParams),
                new CloseCallBack(this, "approvalbillcallback"), Boolean.FALSE, context,
                FLEXPANELAP_BILL);
            // 隐藏工具栏
            this.getView().setVisible(Boolean.FALSE, new String[]{MTOOLBARAP_WITHDRAW});
        } else {
            // Otherwise the page is closed.
            ApprovalPluginUtil.showAfterClosePage(this.getView());
        }
    }

    public void locate(LocateEvent arg0) {
        // 不处理
    }

    public void uploadFile(EventObject arg0) {
        // 不处理
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // A disabled user gets a tip and nothing loads. Because the loaded flag is not yet set, a
        // later selection tries again.
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        if (!userEnable) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }
        String key = evt.getTabKey();
        // The tab key doubles as a page-cache "loaded" flag: the first selection loads, later ones
        // skip. The flag is set for any key, including unknown keys and a feedback tab with the
        // feature off.
        if (null == this.getPageCache().get(key)) {
            switch (key) {
                case TAB_APPROVALRECORD:
                    super.showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, super.isHideYzj(), Boolean.FALSE);
                    break;
                case TAB_FEEDBACK:
                    // The feedback tab loads only if the configuration still enables it at
                    // selection time.
                    if (WfConfigurationUtil.getShowTabFeedback()) {
                        // 反馈
                        showFeedbackInfo();
                    }
                    break;
                default:
                    break;
            }
            this.getPageCache().put(key, "true");
        }
    }

    /**
     * Rebuilds the feedback grid and count label from the base class's feedback list.
     */
    private void showFeedbackInfo() {
        // Without a task, flexpanelap3 is hidden and the method returns before clearing the grid,
        // so the count label is left as it was.
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
        if (!isTaskExist) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
            return;
        }
        IDataModel model = this.getModel();
        String entryName = ENTRYENTITY;
        // Clearing first keeps reloads from appending duplicate rows.
        super.showClearEntryEntity(model, entryName);
        Boolean isShowFeedBack = Boolean.FALSE;
        List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
        int count = 0;
        // A null list is treated like an empty one: count stays 0 and the grid is hidden.
        if (null != feedbackInfos) {
            count = feedbackInfos.size();
            if (0 < feedbackInfos.size()) {
                isShowFeedBack = Boolean.TRUE;
                int i = 0;
                String userid = RequestContext.get().getUserId();
                // Rows are created in one batch and filled between beginInit and endInit by index
                // i, which follows list order. updateView then refreshes the grid.
                model.batchCreateNewEntryRow(entryName, feedbackInfos.size());
                model.beginInit();
                for (Map<String, Object> feedbackInfo : feedbackInfos) {
                    model.setValue(IMAGEAP_FEEDBACK, (String)feedbackInfo.get("avatar"), i);
                    model.setValue(FEEDBACK_USERNAME_FIELD, (String)feedbackInfo.get("username"), i);
                    model.setValue(FEEDBACKMSG, (ILocaleString)feedbackInfo.get(FEEDBACKMSG), i);
                    model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i);
                    // The recall flag is "1" only when the item's creatorid string equals the
                    // current user id, marking the user's own items as recallable.
                    if (userid.equals(feedbackInfo.get(FEEDBACK_CREATORID).toString())) {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
                    } else {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
                    }
                    i++;
                }
                model.endInit();
                this.getView().updateView(entryName);
            }
        }
        Label labelap_feedbackcount = this.getControl(LABELAP_FEEDBACKCOUNT);
        String all = ResManager.loadKDString("全部 ", "ApprovalPageMobilePluginNew_25", "bos-wf-formplugin", new Object[0]);
        String barFeedBack =
            ResManager.loadKDString(" 条附加说明", "ApprovalPageMobilePluginNew_26", "bos-wf-formplugin", new Object[0]);
        StringBuilder builder = new StringBuilder();
        // Builds the label as prefix, count, suffix; for example, a count of 3 gives the prefix,
        // "3", then the suffix.
        builder.append(all).append(count).append(barFeedBack);
        // For en_US the label is rebuilt with a space added on each side of the count.
        if (RequestContext.get().getLang().equals(Lang.en_US)) {
            builder = new StringBuilder();
            builder.append(all).append(" ").append(count).append(" ").append(barFeedBack);
        }
        labelap_feedbackcount.setText(builder.toString());
        // The grid is visible only when at least one feedback item exists.
        this.getView().setVisible(isShowFeedBack, new String[]{entryName});
    }
}
