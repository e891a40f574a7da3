package kd.bos.workflow.management.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Base of the pages that handle a task with its bill: it finds the task the page is opened for
 * (custom params "taskId" or "tId", "type", "onlyView", "isPCShow"), names the page after it, tells
 * whether the user takes part in the task and closes the page once the task is dealt with. The page
 * caches the task's id as "taskId".
 */
public abstract class ApprovalPageTpl extends AbstractWorkflowPlugin {

    /**
     * The page id of the approval page, when the page shows one.
     */
    public abstract String getApprovalPageId();

    /**
     * The page id of the task's bill, when the page shows it.
     */
    public abstract String getBillPageId();

    /**
     * True when the page is shown on a PC, false on a mobile client.
     */
    public abstract boolean isPCShow();

    /**
     * Heard when the page has created its data for a task to handle (custom event
     * "keyForAfterCreatNewData"); extension pages act on the task here.
     */
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (e instanceof AfterCreatNewDataForApprovalCustomEvent) {
            afterCreatNewDataForApprovalCustomEvent((AfterCreatNewDataForApprovalCustomEvent) e);
        }
    }

    /**
     * The page's caption for the task of the custom params: the caption configured for the task
     * (PC or mobile), else the starter's name with the bill's name. Empty when there is no task.
     */
    public ILocaleString getCaptainForInitial(Map<String, Object> customParams, Boolean isPCShow) {
        AgentTaskHandleContext context = getTaskInfo(getTaskHandleParam(customParams));
        TaskInfo task = context.getTask();
        if (!Boolean.TRUE.equals(context.getTaskExist()) || task == null) {
            return new LocaleString("");
        }
        ILocaleString caption = Boolean.TRUE.equals(isPCShow) ? task.getCaptionPC() : task.getCaptionMob();
        if (caption == null || WfUtils.isEmpty(caption.getLocaleValue())) {
            return WfMultiLangUtils.getMultiLangValueCaption(task.getStartName(), task.getEntityName());
        }
        return caption;
    }

    /**
     * What the custom params ask for: the task ("taskId", else "tId"), the kind of task ("type"),
     * view only ("onlyView"), the client ("isPCShow", else the page's own), the node's activity
     * ("activityId"), that the bill exists ("billExist") and the right check ("checkRight").
     */
    protected TashHandleParam getTaskHandleParam(Map<String, Object> customParams) {
        TashHandleParam param = new TashHandleParam();
        Object taskId = customParams.get("taskId");
        if (WfUtils.isEmptyString(taskId)) {
            taskId = customParams.get("tId");
        }
        param.setTaskId(WfUtils.getLongValueFromObj(taskId));
        param.setActivityId(WfUtils.getLongValueFromObj(customParams.get("activityId")));
        Object type = customParams.get("type");
        param.setType(type == null ? null : type.toString());
        param.setOnlyView(Boolean.parseBoolean(String.valueOf(customParams.get("onlyView"))));
        Object pcShow = customParams.get("isPCShow");
        param.setPCShow(pcShow == null ? isPCShow() : Boolean.parseBoolean(pcShow.toString()));
        if (Boolean.parseBoolean(String.valueOf(customParams.get("billExist")))) {
            param.setBillExist(Boolean.TRUE);
        }
        Object checkRight = customParams.get("checkRight");
        if (WfUtils.isNotEmptyString(checkRight)) {
            param.setCustomParams("checkRight", checkRight.toString());
        }
        return param;
    }

    /**
     * The engine's context of the task asked for. A disabled user gets none: the context tells
     * that the task does not exist for the reason "taskNotExistReason_userAccount".
     */
    protected AgentTaskHandleContext getTaskInfo(TashHandleParam param) {
        if (!UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()))) {
            TaskHandleContext context = new TaskHandleContext();
            context.setTaskId(param.getTaskId());
            context.setTaskExist(Boolean.FALSE);
            context.setTaskNotExistReason("taskNotExistReason_userAccount");
            return context;
        }
        return getTaskService().setUpTaskHandleContext(param);
    }

    /**
     * Whether the current user takes part in the cached task ("taskId") as a participant or a
     * coordinator, of the entity given; otherwise the tip that he does not, when asked for.
     */
    protected boolean canDoOperation(String entityName, boolean isShowTips) {
        String taskId = getPageCache().get("taskId");
        boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId),
                RequestContext.get().getUserId(), new String[] {"participant", "coordinate"}, entityName);
        if (!isParticipant && isShowTips) {
            getView().showTipNotification(WFMultiLangConstants.getIsNotTaskParticipant());
        }
        return isParticipant;
    }

    /**
     * The decision options of the node; null for a node that is not a user task.
     */
    protected List<DecisionOption> getDecisionOptions(FlowElement element) {
        if (element instanceof UserTask) {
            return ((UserTask) element).getDecisionOptions();
        }
        return null;
    }

    /**
     * Closes the page and has the page that opened it refresh (see
     * ApprovalPluginUtil.showAfterClosePage); a non-empty message is shown there first.
     */
    protected void showClosePage(String message) {
        if (WfUtils.isNotEmpty(message) && getView().getParentView() != null) {
            getView().getParentView().showSuccessNotification(message);
        }
        ApprovalPluginUtil.showAfterClosePage(getView());
    }
}
