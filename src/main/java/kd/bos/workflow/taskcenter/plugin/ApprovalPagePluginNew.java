package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ProgressListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Plug-in of the PC approval page: the task's bill (or its bill summary card), the approval record
 * and the additional notes of the process; its task-deal tab transfers the task.
 */
public class ApprovalPagePluginNew extends ApprovalPluginNew implements ProgressListener {

    /**
     * The shared base logic reads this flag to tell the PC page from the mobile page.
     */
    public static final Boolean ISPCSHOWVALUE = Boolean.TRUE;

    private static final String FLEXPANEL_YYYM = "flexpanel_yyym";

    private static final String BTNSUBMIT_FEEDBACK = "btnsubmit_feedback";

    private static final String TEXTAREAFIELD_FEEDBACK = "textareafield_feedback";

    private static final String ENTRYENTITY = "entryentity";

    private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";

    /** 任务处理页签 */
    private static final String TABAP_TASKDEAL = "tabap_taskdeal";

    /** 转交入口（任务处理页签中） */
    private static final String FLEXPANEL_TRANSFER = "flexpanel_transfer";

    /** 转交填写面板：转交人与转交意见 */
    private static final String FLEXPANEL_TRANSFERPAGE = "flexpanel_transferpage";

    private static final String TRANSFERTO = "transferto";

    private static final String TRANSFEROPINION = "transferopinion";

    /** 委托任务转交前的确认 */
    private static final String USERTASK_TRAN_DELE_TASK_RECALL = "usertaskTranDeleTaskRecall";

    @Override
    public void initialize() {
        addClickListeners(BTNSUBMIT_FEEDBACK);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.setPreOpenForm(e, ISPCSHOWVALUE);
    }

    /**
     * Loads the task into the page cache, then shows its bill (a form key ending in "$" names a bill
     * summary card) and the approval record. A task that cannot be shown gives a message instead.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("isPCShow", ISPCSHOWVALUE);
            ApprovalPluginUtil.getTypeFromParams(customParams);
            TaskHandleContext context = getTaskInfoByParams(customParams);
            if (!context.getTaskExist()) {
                getView().showMessage(getTaskNotExistInfo(context.getTaskNotExistReason()), MessageTypes.Default,
                        new ConfirmCallBackListener("callBack_withdraw"));
                return;
            }
            if (ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(), ISPCSHOWVALUE, getView())) {
                return;
            }
            String realFormKey = getPageCache().get("realFormKey");
            if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
                showBillPageForSummary(realFormKey, getPageCache().get("businesskey"), context.getTask(), context,
                        ISPCSHOWVALUE, FLEXPANEL_YYYM);
            } else {
                loadBillPage(context);
            }
            showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, isHideYzj(), Boolean.FALSE);
        } catch (Exception e) {
            dealWithExceptionForInitial(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTNSUBMIT_FEEDBACK.equals(key)) {
            showSubmitFeedbackFunc();
        }
    }

    /**
     * Saves the additional note written in the page's note field and shows the notes again; an
     * empty note is not saved.
     */
    public void showSubmitFeedbackFunc() {
        ILocaleString feedbackMsg = (ILocaleString) getModel().getValue(TEXTAREAFIELD_FEEDBACK);
        if (null == feedbackMsg || WfUtils.isEmpty(feedbackMsg.getLocaleValue())) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写“附加说明”。", "FeedbackMobilePlugin_1",
                    "bos-wf-formplugin"));
            return;
        }
        saveFeedbackInfo(feedbackMsg);
        getModel().setValue(TEXTAREAFIELD_FEEDBACK, null);
        showFeedbackInfo();
    }

    /**
     * Shows the additional notes of the process instance as the rows of the notes entry (writer,
     * note and its id).
     */
    public void showFeedbackInfo() {
        IDataModel model = getModel();
        showClearEntryEntity(model, ENTRYENTITY);
        List<Map<String, Object>> feedbackInfos = getFeedbackInfo();
        if (null == feedbackInfos || feedbackInfos.isEmpty()) {
            return;
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, feedbackInfos.size());
        for (int i = 0; i < feedbackInfos.size(); i++) {
            Map<String, Object> feedbackInfo = feedbackInfos.get(i);
            model.setValue("feedback_username", feedbackInfo.get("username"), i);
            model.setValue("feedbackmsg", feedbackInfo.get("feedbackmsg"), i);
            model.setValue("textfield_feedbackid", String.valueOf(feedbackInfo.get("id")), i);
        }
    }

    /**
     * Takes back the additional note of the focused row of the notes entry and shows the notes
     * again; nothing happens without a focused row.
     */
    public void showFeedbackRecallFunc() {
        DynamicObject feedback = getSelectRowData(ENTRYENTITY);
        if (null == feedback) {
            return;
        }
        deleteFeedbackInfoById(feedback.getString(TEXTFIELD_FEEDBACKID));
        showFeedbackInfo();
    }

    /**
     * In view-only mode (a handled or copied task) the task-deal tab is hidden, so the page offers
     * no action on the task.
     */
    public void viewStateControl(Boolean onlyView) {
        if (Boolean.TRUE.equals(onlyView)) {
            showHideTaskDeal();
        }
    }

    /**
     * Hides the task-deal tab.
     */
    public void showHideTaskDeal() {
        getView().setVisible(Boolean.FALSE, TABAP_TASKDEAL);
    }

    /**
     * Shows the transfer entry of the task-deal tab, with its form (transferee and opinion) folded.
     */
    public void showTransferPanel() {
        getView().setVisible(Boolean.TRUE, FLEXPANEL_TRANSFER);
        getView().setVisible(Boolean.FALSE, FLEXPANEL_TRANSFERPAGE);
    }

    /**
     * Unfolds the transfer form: the transferee and the transfer opinion.
     */
    public void showTransferPage() {
        getView().setVisible(Boolean.TRUE, FLEXPANEL_TRANSFERPAGE);
    }

    /**
     * Transfers the task to the chosen transferee with the opinion written on the page; once
     * transferred, the page closes with a success notice. Without a transferee a tip asks for one.
     */
    public void showSubmitTransferFunc() {
        DynamicObject transferee = (DynamicObject) getModel().getValue(TRANSFERTO);
        if (null == transferee) {
            getView().showTipNotification(ResManager.loadKDString("请选择转交人。", "ApprovalPagePluginNew_1",
                    "bos-wf-formplugin"));
            return;
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("returnDataUserId", transferee.getPkValue());
        returnData.put("returnDataUserName", transferee.getString("name"));
        String transfereeName = showSubmitTransfer(returnData, getPageCache().get("taskid"),
                (ILocaleString) getModel().getValue(TRANSFEROPINION), Boolean.FALSE);
        if (null != transfereeName) {
            showClosePage(String.format(ResManager.loadKDString("已转交给%s。", "ApprovalPagePluginNew_2",
                    "bos-wf-formplugin"), transfereeName));
        }
    }

    /**
     * The explorer tab of the page takes the task's caption: the configured one, or the starter
     * and the bill's name.
     */
    public void setExploreTabCaptain(TaskHandleContext context) {
        ILocaleString caption = getCaptain(ISPCSHOWVALUE, context);
        getView().executeClientCommand("setCaption", new Object[] {WfUtils.getLocaleValue(caption)});
    }

    /**
     * Closes the page once its task is dealt with or its bill is closed: the message, if any,
     * shows as a success notice, and the page closes as the approval pages do after a submit (the
     * task list is told to refresh).
     */
    public void showClosePage(String message) {
        if (WfUtils.isNotEmpty(message)) {
            getView().showSuccessNotification(message);
        }
        ApprovalPluginUtil.showAfterClosePage(getView());
    }

    /**
     * A delegated task is transferred only after its owner confirms (OK) taking it back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (USERTASK_TRAN_DELE_TASK_RECALL.equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.OK == messageBoxClosedEvent.getResult()) {
            showSubmitTransferFunc();
        }
    }

    /** The next nodes and the persons chosen for them on this page, from its cache. */
    public List<Map<String, Object>> buildDateItem() {
        return getCachedDataItems();
    }
}
