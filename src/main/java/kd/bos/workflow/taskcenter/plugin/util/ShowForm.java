package kd.bos.workflow.taskcenter.plugin.util;

import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Builds the show parameter of the bill of a task, to show it inside an approval page: the bill's
 * PC or mobile form (per the context), as a base-data or a bill form (per the entity's model type
 * in bos_formmeta), opened in the target container with the bill's key and the workflow's params.
 * The new bill page's id goes into the given page cache as "billPageId", where the submit, the
 * approval record and the extension buttons look for it. A bill that cannot be shown gives a
 * failed result with the reason instead of an exception.
 */
public class ShowForm {

    /**
     * The task is at an audit node: the bill is shown for reading, or for editing when the node lets
     * the approver change fields.
     */
    public static final String NODETYPE_AUDIT = "audit";

    /**
     * The task is at a user (bill) node: the user works on the bill itself.
     */
    public static final String NODETYPE_USER = "user";

    /**
     * Plug-in that user-node bills get, to hand their operations back to the task.
     */
    private static final String BILL_OPERATION_PLUGIN = "kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPlugin";

    private final TaskHandleContext context;

    private final String nodeType;

    private final String formKey;

    private IPageCache pageCache;

    private String targetKey;

    private Object parameterType;

    private CloseCallBack callBack;

    private String parentPageId;

    public ShowForm(TaskHandleContext context, String nodeType, String formKey) {
        this.context = context;
        this.nodeType = nodeType;
        this.formKey = formKey;
    }

    public ShowForm setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
        return this;
    }

    public ShowForm setTargetKey(String targetKey) {
        this.targetKey = targetKey;
        return this;
    }

    /**
     * The task centre's tab the page was opened from (toHandle, handled, ...), passed on as the
     * custom param "type".
     */
    public ShowForm setParameterType(Object parameterType) {
        this.parameterType = parameterType;
        return this;
    }

    public ShowForm setCallBack(CloseCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public ShowForm setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
        return this;
    }

    /**
     * The show parameter of the task's bill, or the reason it cannot be shown: no task, no form, a
     * form that does not exist, or a bill that does not exist.
     */
    public ShowFormResult build() {
        TaskInfo task = null == context ? null : context.getTask();
        if (null == task) {
            return ShowFormResult.fail(ResManager.loadKDString("任务不存在，不能查看。", "ApprovalPluginUtil_19", "bos-wf-formplugin"));
        }
        if (WfUtils.isEmpty(formKey)) {
            return ShowFormResult.fail(ResManager.loadKDString("未设置单据的显示页面。", "ShowForm_1", "bos-wf-formplugin"));
        }
        // A mobile form key may carry the "&mfm" mark of its model type.
        String formId = formKey.endsWith("&mfm") ? formKey.substring(0, formKey.length() - "&mfm".length()) : formKey;
        DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,modeltype,bizappid",
                new QFilter[] {new QFilter("id", "=", formId)});
        if (null == form) {
            return ShowFormResult.fail(String.format(ResManager.loadKDString("单据页面“%s”不存在。", "ShowForm_2", "bos-wf-formplugin"), formId));
        }
        if (!Boolean.TRUE.equals(context.getBillExist())) {
            return ShowFormResult.fail(WFMultiLangConstants.getBillNotExistTip());
        }
        String entityNumber = task.getEntityNumber();
        DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype",
                new QFilter[] {new QFilter("number", "=", entityNumber)});
        boolean isBase = null != entity && "BaseFormModel".equals(entity.getString("modeltype"));
        boolean isPC = !Boolean.FALSE.equals(context.getPcShow());
        BillShowParameter parameter;
        if (isPC) {
            parameter = isBase ? new BaseShowParameter() : new BillShowParameter();
        } else {
            parameter = isBase ? new MobileBaseShowParameter() : new MobileBillShowParameter();
        }
        parameter.setFormId(formId);
        parameter.setPkId(WfUtils.getBusinessKeyFromEntityType(task.getBusinessKey(), entityNumber));
        boolean editable = isEditable();
        parameter.setBillStatus(editable ? BillOperationStatus.EDIT : BillOperationStatus.VIEW);
        parameter.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setAppId(form.getString("bizappid"));
        UserTask element = context.getFlowElement();
        parameter.setCustomParam("SOURCE", "WF");
        parameter.setCustomParam("SCENE", "AUDITFLOW");
        parameter.setCustomParam("CURNODE", null == element ? null : element.getNumber());
        parameter.setCustomParam("bizIdentifyKey", null == element ? null : element.getBizIdentifyKey());
        parameter.setCustomParam("type", parameterType);
        if (NODETYPE_USER.equals(nodeType)) {
            parameter.setCustomParam("parentPageId", parentPageId);
            parameter.setCustomParam("processDefinitionId", task.getProcessDefinitionId());
            parameter.setCustomParam("processInstanceId", task.getProcessInstanceId());
            parameter.setCustomParam("taskDefinitionKey", task.getTaskDefinitionKey());
            parameter.addCustPlugin(BILL_OPERATION_PLUGIN);
        }
        if (null != callBack) {
            parameter.setCloseCallBack(callBack);
        }
        if (null != parentPageId) {
            parameter.setParentPageId(parentPageId);
        }
        String billPageId = UUID.randomUUID().toString();
        parameter.setPageId(billPageId);
        if (null != pageCache) {
            pageCache.put("billPageId", billPageId);
        }
        return ShowFormResult.success(parameter);
    }

    /**
     * A task to handle that the page does not only view is editable at a user node, and at an audit
     * node whose bill setting lets the approver change fields.
     */
    private boolean isEditable() {
        boolean toHandle = !context.isFromHistory() && !Boolean.TRUE.equals(context.getOnlyView())
                && (null == context.getType() || "toHandle".equals(context.getType()));
        if (!toHandle) {
            return false;
        }
        if (NODETYPE_USER.equals(nodeType)) {
            return true;
        }
        UserTask element = context.getFlowElement();
        return null != element && null != element.getBillSetting() && element.getBillSetting().isFieldModified();
    }
}
