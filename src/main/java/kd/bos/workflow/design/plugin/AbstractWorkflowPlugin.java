package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the workflow form plug-ins: a logger and the engine's services.
 */
public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {

    protected Log logger = LogFactory.getLog(getClass());

    private WorkflowService getWorkflowService() {
        return (WorkflowService) ServiceFactory.getService(WorkflowService.class);
    }

    protected TaskService getTaskService() {
        return getWorkflowService().getTaskService();
    }

    protected RepositoryService getRepositoryService() {
        return getWorkflowService().getRepositoryService();
    }

    protected RuntimeService getRuntimeService() {
        return getWorkflowService().getRuntimeService();
    }

    protected HistoryService getHistoryService() {
        return getWorkflowService().getHistoryService();
    }

    /**
     * Shows the form as the parameter describes.
     */
    protected void showForm(FormShowParameter parameter) {
        getView().showForm(parameter);
    }

    /**
     * Opens the form as a modal dialog with the custom params; its return comes back to this
     * plug-in's closedCallBack under callbackId.
     */
    protected void showForm(String callbackId, String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    /**
     * A modal show parameter of the form whose return comes back to this plug-in's closedCallBack
     * under actionId; the caller adds its params and shows it.
     */
    protected FormShowParameter getShowParameter(String actionId, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        return parameter;
    }

    /**
     * Opens the form inside the container (or tab page) of this form with the custom params; gives the page id of
     * the opened form, through which the caller reaches or closes it later.
     */
    protected String showFormInContainer(String formId, String containerKey, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
        return parameter.getPageId();
    }
}
