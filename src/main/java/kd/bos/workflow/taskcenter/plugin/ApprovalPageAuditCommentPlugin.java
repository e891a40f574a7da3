package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.control.Control;
import kd.bos.workflow.engine.WfUtils;

/**
 * Plug-in of the PC page where an approver writes the opinion of a decision. The approval page
 * opens it with the task's params (taskId, processDefinitionId, processInstanceId,
 * taskdefinitionkey, auditType, auditNumber and, for a reject, the chosen node nextNodeId); it
 * gives the opinion back, or for a terminate the opinion with the variables of the extensions.
 */
public class ApprovalPageAuditCommentPlugin extends ApprovalPluginNew {

    private static final String TEXTAREAFIELD_MSG = "textareafield_msg";

    private static final String BTNOK = "btnok";

    @Override
    public void initialize() {
        addClickListeners(BTNOK);
    }

    /**
     * Caches the task's params, shows the panels the decision allows (process attachments, going
     * back to the rejecting node) and lets the extensions see the page before the decision options
     * are cached.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            setPageCacheData(params);
            String auditType = (String) params.get("auditType");
            if ("terminate".equals(auditType)) {
                getView().setVisible(false, "flexpanel_procattach", "backtonodepanel");
            } else {
                initProcessAttachment();
                showRejectBackToNode(auditType, (String) params.get("nextNodeId"));
            }
            trigAfterCreatNewDataForApprovalCustomEvent();
        } catch (Exception exception) {
            dealWithExceptionForInitial(exception);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!BTNOK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        ILocaleString approvalMsg = (ILocaleString) getModel().getValue(TEXTAREAFIELD_MSG);
        String message = null == approvalMsg ? null : approvalMsg.getLocaleValue();
        if ("terminate".equals(getView().getFormShowParameter().getCustomParam("auditType"))) {
            trigTerminalBeforeSubmitCustomEventOrClose(message);
            return;
        }
        Map<String, Object> returnData = new HashMap<>(1);
        returnData.put("auditMessage", WfUtils.isEmpty(message) ? "" : message);
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
