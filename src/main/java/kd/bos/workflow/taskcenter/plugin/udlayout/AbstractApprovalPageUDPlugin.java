package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Base of the user-designed approval pages. On opening it finds the task of the custom params
 * ("taskId", else "tId") and caches it ("taskId", "businesskey", "processInstanceId",
 * "processDefinitionId", "taskDefinitionKey", "SUSPENSIONSTATE", "isYunzhijiaTask",
 * "isBackToBackVote"); a task the current user coordinates (加签) gets the coordinate layout
 * (coordinateTaskShowAndHideen, initCoordinateData), any other the audit layout
 * (auditTaskShowAndHideen, initApprovalDecision, initApproveProcessAttachment, initNextNode). The
 * hooks are the page's to extend. handleTask hands the chosen decision to the engine.
 */
public abstract class AbstractApprovalPageUDPlugin extends AbstractWorkflowPlugin {

    /**
     * The node of the task.
     */
    protected FlowElement flowElement;

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        TashHandleParam param = new TashHandleParam();
        Object taskId = customParams.get("taskId");
        param.setTaskId(WfUtils.getLongValueFromObj(WfUtils.isEmptyString(taskId) ? customParams.get("tId") : taskId));
        Object type = customParams.get("type");
        param.setType(type == null ? null : type.toString());
        param.setOnlyView(Boolean.FALSE);
        param.setPCShow(Boolean.TRUE);
        TaskHandleContext context = getTaskService().setUpTaskHandleContext(param);
        TaskInfo task = context.getTask();
        if (!Boolean.TRUE.equals(context.getTaskExist()) || task == null) {
            getView().showTipNotification(ApprovalPluginUtil.getTaskNotExistInfo(context.getTaskNotExistReason()));
            getView().setVisible(Boolean.FALSE, new String[] {"submit_button", "btnsubmit_taskcoordinate"});
            return;
        }
        Map<String, String> cacheMap = new HashMap<>();
        cacheMap.put("taskId", String.valueOf(task.getId()));
        cacheMap.put("businesskey", task.getBusinessKey());
        cacheMap.put("processInstanceId", String.valueOf(task.getProcessInstanceId()));
        cacheMap.put("processDefinitionId", String.valueOf(task.getProcessDefinitionId()));
        cacheMap.put("taskDefinitionKey", task.getTaskDefinitionKey());
        cacheMap.put("entitynumber", task.getEntityNumber());
        cacheMap.put("SUSPENSIONSTATE", task.getSuspensionState());
        UserTask element = context.getFlowElement();
        boolean isYunzhijiaTask = element instanceof YunzhijiaTask;
        cacheMap.put("isYunzhijiaTask", String.valueOf(isYunzhijiaTask));
        cacheMap.put("isBackToBackVote", String.valueOf(isYunzhijiaTask && ((YunzhijiaTask) element).getBackToBackVote()));
        WfUtils.getCacheMapForFilter(cacheMap);
        getPageCache().put(cacheMap);
        this.flowElement = element;
        if (Boolean.TRUE.equals(context.getTaskCoordinate()) && !isTaskParticipant()) {
            coordinateTaskShowAndHideen();
            initCoordinateData();
        } else {
            auditTaskShowAndHideen();
            initApprovalDecision();
            initApproveProcessAttachment();
            initNextNode();
        }
    }

    /**
     * Layout of a coordinate task: its own submit button shows.
     */
    public void coordinateTaskShowAndHideen() {
        getView().setVisible(Boolean.TRUE, new String[] {"btnsubmit_taskcoordinate"});
    }

    /**
     * Layout of an audit task: the coordinate reply's submit button is hidden.
     */
    protected void auditTaskShowAndHideen() {
        getView().setVisible(Boolean.FALSE, new String[] {"btnsubmit_taskcoordinate"});
    }

    /**
     * Fills the data of a coordinate task; the page adds its own.
     */
    protected void initCoordinateData() {
    }

    /**
     * Shows the process attachments; the page names its panel (initProcessAttachment).
     */
    protected void initApproveProcessAttachment() {
    }

    /**
     * Caches the node's decision options that have an audit type ("decisionOptionList"), which
     * the page builds its decision from.
     */
    protected void initApprovalDecision() {
        List<DecisionOption> options = new ArrayList<>();
        FlowElement element = getFlowElement();
        if (element instanceof UserTask && ((UserTask) element).getDecisionOptions() != null) {
            for (DecisionOption option : ((UserTask) element).getDecisionOptions()) {
                if (WfUtils.isNotEmpty(option.getAuditType())) {
                    options.add(option);
                }
            }
        }
        getPageCache().put("decisionOptionList", SerializationUtils.toJsonString(options));
    }

    /**
     * Shows the next nodes of the chosen decision; the page that has a decision does it.
     */
    protected void initNextNode() {
    }

    /**
     * The decision options the page offers (see initApprovalDecision); empty before they are
     * cached.
     */
    protected List<DecisionOption> getDecisionOptionList() {
        String options = getPageCache().get("decisionOptionList");
        if (WfUtils.isEmpty(options)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(options, DecisionOption.class);
    }

    /**
     * The offered decision option of that number (case ignored), or null.
     */
    protected DecisionOption getClickDecisionOption(String auditNumber) {
        for (DecisionOption option : getDecisionOptionList()) {
            if (option.getNumber() != null && option.getNumber().equalsIgnoreCase(auditNumber)) {
                return option;
            }
        }
        return null;
    }

    /**
     * A panel of one radio per decision option, all of the radio group, to be drawn in the panel
     * of that key.
     */
    protected FlexPanelAp creatDecisionRadios(List<DecisionOption> options, String panelKey, String radioGroupKey) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(panelKey);
        for (DecisionOption option : options) {
            Map<String, Object> radio = new LinkedHashMap<>();
            radio.put("type", "RadioAp");
            radio.put("key", radioGroupKey + "_" + option.getNumber().toLowerCase());
            radio.put("name", option.getName());
            radio.put("radioGroup", radioGroupKey);
            radio.put("value", option.getNumber());
            panel.getItems().add(radio);
        }
        return panel;
    }

    /**
     * The node of the cached task.
     */
    protected FlowElement getFlowElement() {
        return getFlowElement(WfUtils.getLongValueFromObj(getPageCache().get("processDefinitionId")),
                WfUtils.getLongValueFromObj(getPageCache().get("processInstanceId")), getPageCache().get("taskDefinitionKey"));
    }

    /**
     * The node of the process instance's model.
     */
    protected FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String taskDefinitionKey) {
        BpmnModel model = getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
        return model == null || taskDefinitionKey == null ? null : model.getFlowElement(taskDefinitionKey);
    }

    /**
     * Shows the panel of attachments of the process (of that key) when the node allows them.
     */
    protected void initProcessAttachment(String attachmentPanelKey) {
        FlowElement element = getFlowElement();
        boolean show = element instanceof AuditTask && ((AuditTask) element).isAllowUploadProcAttach();
        getView().setVisible(show, new String[] {attachmentPanelKey});
    }

    /**
     * Shows the choice whether a reject comes back to this node ("backtonodepanel") for a reject
     * on a node that allows it.
     */
    protected void showRejectBackToNode(String auditType) {
        FlowElement element = getFlowElement();
        boolean show = ("reject".equals(auditType) || "forceReject".equals(auditType)) && element instanceof AuditTask
                && ((AuditTask) element).isAllowRejectAndGoBack();
        getView().setVisible(show, new String[] {"backtonodepanel"});
    }

    /**
     * The engine's next nodes of the task for the decision (each with "nextNode", "nextNodeId",
     * "users").
     */
    protected List<Map<String, Object>> getNextUserTaskNode(String auditType, String auditNumber, FlowElement element,
            String businessKey, Long taskId) {
        Map<String, Object> params = new HashMap<>();
        params.put("auditType", auditType);
        params.put("auditNumber", auditNumber);
        return getTaskService().getNextUserTaskNode(element instanceof AuditTask ? (AuditTask) element : null, businessKey, taskId, params);
    }

    /**
     * The next nodes of the decision as the page shows them: "nextNodId" and "nextNodeText" (the
     * node's name with its persons); cached as JSON under the decision's number.
     */
    protected List<Map<String, String>> getNextNodeInfo(String auditType, String auditNumber) {
        List<Map<String, String>> infos = new ArrayList<>();
        for (Map<String, Object> node : getNextUserTaskNode(auditType, auditNumber, getFlowElement(), getPageCache().get("businesskey"),
                WfUtils.getLongValueFromObj(getPageCache().get("taskId")))) {
            if (!(node.get("nextNode") instanceof FlowElement)) {
                continue;
            }
            StringBuilder persons = new StringBuilder();
            Object users = node.get("users");
            for (Object user : users instanceof DynamicObjectCollection ? (DynamicObjectCollection) users : new DynamicObjectCollection()) {
                String name = ((DynamicObject) user).getString("name");
                persons.append(persons.length() == 0 ? "" : "、").append(name == null ? ((DynamicObject) user).getPkValue() : name);
            }
            FlowElement element = (FlowElement) node.get("nextNode");
            Map<String, String> info = new HashMap<>();
            info.put("nextNodId", element.getId());
            info.put("nextNodeText", persons.length() == 0 ? element.getName() : element.getName() + "（" + persons + "）");
            infos.add(info);
        }
        getPageCache().put(auditNumber, SerializationUtils.toJsonString(infos));
        return infos;
    }

    /**
     * Whether the current user takes part in the cached task as a participant or a coordinator,
     * of the entity given; otherwise the tip that he does not, when asked for.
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
     * Whether the current user is one of the cached task's participants (not only a coordinator).
     */
    protected boolean isTaskParticipant() {
        String taskId = getPageCache().get("taskId");
        return CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId),
                RequestContext.get().getUserId(), "participant");
    }

    /**
     * Whether the bill's required fields are filled for the chosen decision (see
     * ApprovalPluginUtil.isRequiredValidatorSuccess); the result is shown when they are not.
     */
    protected boolean isRequiredValidatorSuccess() {
        Object decision = getModel().getValue("designradiogroupfield");
        return ApprovalPluginUtil.isRequiredValidatorSuccess(getView(), decision == null ? null : decision.toString());
    }

    /**
     * True when the task is suspended: its cached state is not the active one.
     */
    protected boolean isManualSuspend() {
        String suspensionState = getPageCache().get("SUSPENSIONSTATE");
        return WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState);
    }

    /**
     * Saves the bill the page shows (page cache "billPageId") before the task is dealt with; true
     * when there is nothing more to do.
     */
    protected boolean saveBillInfo(Map<String, Object> variables, FlowElement flow) {
        String billPageId = getPageCache().get("billPageId");
        IFormView billView = WfUtils.isEmpty(billPageId) ? null : getView().getViewNoPlugin(billPageId);
        if (billView != null) {
            billView.invokeOperation("save");
        }
        return true;
    }

    /**
     * The current user answers the coordination of the task: the opinion, the attachments of the
     * field of that key and the signature.
     */
    protected void taskCoordinateReply(Long taskId, ILocaleString opinion, String attachmentPanelKey, String signature) {
        List<HistoricAttachmentEntity> attachments = new ArrayList<>();
        for (Map<String, Object> info : getAttachmentInfoList((DynamicObjectCollection) getModel().getValue(attachmentPanelKey))) {
            HistoricAttachmentEntityImpl attachment = new HistoricAttachmentEntityImpl();
            attachment.setUrlId(WfUtils.getLongValueFromObj(info.get("id")));
            attachment.setName((ILocaleString) info.get("name"));
            attachments.add(attachment);
        }
        getTaskService().taskCoordinateReply(taskId, opinion, attachments, signature);
    }

    /**
     * The attachments of an attachment field: "id" and "name" of each.
     */
    protected List<Map<String, Object>> getAttachmentInfoList(DynamicObjectCollection attachments) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DynamicObject row : attachments == null ? new DynamicObjectCollection() : attachments) {
            DynamicObject attachment = (DynamicObject) row.get("fbasedataid");
            Map<String, Object> info = new HashMap<>();
            info.put("id", attachment == null ? null : attachment.getPkValue());
            info.put("name", attachment == null ? null : attachment.getLocaleString("name"));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Whether the opinion of the control is required (see ApprovalPluginUtil).
     */
    protected boolean isMustInputForApprovalMsg(IFormView view, String controlKey) {
        return ApprovalPluginUtil.isMustInputForApprovalMsg(view, controlKey);
    }

    /**
     * The opinion of the page ("auditMessage", from "msg_approval").
     */
    protected Map<String, Object> getAuditMessage() {
        Map<String, Object> message = new HashMap<>();
        message.put("auditMessage", getModel().getValue("msg_approval"));
        return message;
    }

    /**
     * Adds what a reject needs: the reject's kind and whether the node allows the reject to come
     * back to it; the page adds the target ("nextNodeId").
     */
    protected void setRejectVariables(Map<String, Object> variablesMap) {
        variablesMap.put("dynType", "dynReject");
        FlowElement element = getFlowElement();
        if (element instanceof AuditTask) {
            variablesMap.put("allowRejectAndGoBack", String.valueOf(((AuditTask) element).isAllowRejectAndGoBack()));
        }
    }

    /**
     * Deals with the cached task by the decision: its audit type, number and name, the opinion
     * (getAuditMessage; a required one must not be empty), the process attachments the page
     * cached ("attachmentInfoList") and, for a reject, the reject variables go to the engine, which
     * completes the task; then the page closes. The terminal tells where it was decided (e.g.
     * "tile").
     */
    protected void handleTask(DecisionOption decisionOption, String terminal) {
        Map<String, Object> message = getAuditMessage();
        ILocaleString auditMessage = (ILocaleString) message.get("auditMessage");
        if (Boolean.TRUE.equals(message.get("mustInputForApprovalMsg")) && WfUtils.isEmpty(auditMessage)) {
            getView().showErrorNotification(ResManager.loadKDString("请按要求填写“审批意见”。", "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin"));
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("auditType", decisionOption.getAuditType());
        variables.put("auditNumber", decisionOption.getNumber());
        variables.put("auditName", decisionOption.getName());
        variables.put("auditMessage", auditMessage);
        variables.put("terminal", terminal);
        String attachments = getPageCache().get("attachmentInfoList");
        if (WfUtils.isNotEmpty(attachments) && !"[]".equals(attachments)) {
            variables.put("procAttachInfos", attachments);
        }
        if ("reject".equals(decisionOption.getAuditType()) || "forceReject".equals(decisionOption.getAuditType())) {
            setRejectVariables(variables);
        }
        try {
            getTaskService().updateBillAndComplete(Long.valueOf(getPageCache().get("taskId")), null, variables);
        } catch (RuntimeException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            getView().showErrorNotification(e.getMessage());
            return;
        }
        showClosePage(ApprovalPluginUtil.getSuccessTips(decisionOption.getName(), null));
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
