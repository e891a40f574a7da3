/*
 * Runs the "view approval record" operation for a list or bill view. It refuses mobile form types,
 * takes the selected row's id and turns it into a business key using the operation's configured
 * entityName and billIdField parameters. It then asks OperateForWorkflowUtil for a show parameter
 * and opens the approval record page. Each failure path shows a notification and returns null, and
 * success also returns null.
 */
package kd.bos.workflow.form.operate;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.form.operate.util.OperateForWorkflowUtil;

/**
 * @Title: ViewApprovalRecordOp
 * @Description：查看审批记录（移动端不支持）
 */
public class ViewApprovalRecordOp extends FormOperate {
    @Override
    protected OperationResult invokeOperation() {
        IFormView view = this.getView();
        String modelType = this.getView().getFormShowParameter().getFormConfig().getModelType();
        // The model type is compared ignoring case against four mobile types, and a match ends the
        // operation with a tip shown for 3000 ms.
        if ("mobilebase".equalsIgnoreCase(modelType) || "mobilebill".equalsIgnoreCase(modelType)
            || "mobileform".equalsIgnoreCase(modelType) || "mobilelist".equalsIgnoreCase(modelType)) {
            view.showTipNotification(
                ResManager.loadKDString("移动端不支持“查看审批记录”操作。", "ViewApprovalRecordOp_4", "bos-wf-formplugin"), 3000);
            return null;
        }
        // Both values come from the operation's configured parameters and are used only by
        // getRealBillId to map the selected row id to the real bill id.
        String entityName = (String)getParameter().get("entityName");
        String billIdField = (String)getParameter().get("billIdField");
        Object businessKey = null;
        String entityNumber = null;
        Object billId = OperateForWorkflowUtil.getSelectedRowId(view);
        if (null == billId) {
            StandardTips.view(this.getView()).notSelectRow();
            return null;
        }
        try {
            // A list view supplies its entity type id and a bill view its entity id; for any other
            // view entityNumber stays null and is passed on as null.
            if (view instanceof ListView) {
                ListView listView = (ListView)view;
                entityNumber = listView.getEntityTypeId();
            } else if (view instanceof BillView) {
                BillView billView = (BillView)view;
                entityNumber = billView.getEntityId();
            }
            businessKey = OperateForWorkflowUtil.getRealBillId(billId, entityName, billIdField);
        } catch (Exception e) {
            view.showErrorNotification(String.format(ResManager.loadKDString(
                "“查看审批记录”操作配置异常，原因：%s。", "ViewApprovalRecordOp_1", "bos-wf-formplugin"), new Object[] {e.getMessage()}));
            return null;
        }
        if (null == businessKey) {
            view.showErrorNotification(
                ResManager.loadKDString("“单据ID”字段数据为空，请检查配置。", "ViewApprovalRecordOp_2", "bos-wf-formplugin"));
            return null;
        }
        FormShowParameter showParam =
            OperateForWorkflowUtil.getApprovalRecordOpParameter(businessKey.toString(), entityNumber, this.getView());
        // A null show parameter is taken to mean the bill has no workflow approval record.
        if (null == showParam) {
            view.showTipNotification(
                ResManager.loadKDString("该单据没有流程审批记录。", "ViewApprovalRecordOp_3", "bos-wf-formplugin"));
            return null;
        }
        ViewFlowchartUtil.showOperatePageForWorkflow(view, showParam, null);
        return null;
    }
}
