package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * Base of the task-centre and process-instance lists: opening the bill and the records of the
 * selected rows, and force-terminating the selected process instances.
 */
public class WorkflowTCDataPlugin extends AbstractWorkflowListPlugin {

    /**
     * Page cache key of the single instance being force-terminated; the close callbacks of the
     * terminate dialogs read it.
     */
    private static final String CURRENT_PROCESSINSTANCE_ID = "current_processInstance_id";
    /**
     * Page cache key of the instances being force-terminated, as a JSON list; the opinion dialog
     * reads it.
     */
    private static final String PROCESSINSTANCEIDS = "processInstanceIds";
    private static final String CONFIRMABANDONFROMSHARED = "confirmAbandonFromShared";
    private static final String OPENFORMID = "openFormId";

    /**
     * Force-terminates the selected process instances. One instance goes through the single
     * terminate of ProcessInstancePluginUtil; several are confirmed here and terminated by the list
     * plug-in's batch task once the user agrees.
     */
    public void abandon() {
        IFormView view = this.getView();
        List<Long> pks = getSelectedPks();
        if (pks.isEmpty()) {
            StandardTips.view(view).notSelectRow();
            return;
        }
        if (pks.size() == 1) {
            this.getPageCache().put(CURRENT_PROCESSINSTANCE_ID, String.valueOf(pks.get(0)));
            ProcessInstancePluginUtil.abandon(view, pks.get(0), this);
            return;
        }
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                ProcessInstancePluginUtil.getPermissionAppId(view), ProcessInstancePluginUtil.getPermissionEntity(view), "/8M3RG6213GO")) {
            view.showTipNotification(ResManager.loadKDString("您没有“流程实例”的“强制终止”权限。", "ProcessInstancePluginUtil_26", "bos-wf-formplugin"));
            return;
        }
        this.getPageCache().put(PROCESSINSTANCEIDS, SerializationUtils.toJsonString(pks));
        if (ProcessInstancePluginUtil.isInstanceofSSCApprover(pks)) {
            String message = ResManager.loadKDString("在共享节点强制终止流程后，需到“共享任务中心>任务管理”手动删除对应的共享任务，确定强制终止吗？", "WorkflowTCDataPlugin_38", "bos-wf-formplugin");
            view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRMABANDONFROMSHARED));
        } else {
            ProcessInstancePluginUtil.abandonConfirm(this, view);
        }
    }

    /**
     * Opens the business bill of the focused row (or of the first selected row) as the task type
     * shows it, for example "toApply".
     */
    public void showBill(String type) {
        IListView listView = (IListView) this.getView();
        Object pk = listView.getFocusRowPkId();
        if (pk == null) {
            List<Long> pks = getSelectedPks();
            if (pks.isEmpty()) {
                StandardTips.view(this.getView()).notSelectRow();
                return;
            }
            pk = pks.get(0);
        }
        WorkflowTCDataPluginUtil.openBillViewParameter(type, (Long) pk, this.getView(), listView.getBillFormId());
    }

    /**
     * Opens the list named by page cache "openFormId" (for example wf_operationlog) with the records
     * of the process instances of the rows.
     */
    public void queryAllApprovalRecord(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            StandardTips.view(this.getView()).notSelectRow();
            return;
        }
        List<Long> pks = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            pks.add((Long) row.getPrimaryKeyValue());
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(this.getPageCache().get(OPENFORMID));
        parameter.setParentPageId(this.getView().getPageId());
        parameter.getOpenStyle().setTargetKey(WorkflowTCDataPluginUtil.getTargetTab());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("processinstanceid", "in", pks));
        parameter.setListFilterParameter(filter);
        this.getView().showForm(parameter);
    }

    /**
     * Yes to the shared-node warning goes on with the terminate confirm or opinion dialog.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (CONFIRMABANDONFROMSHARED.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            ProcessInstancePluginUtil.abandonConfirm(this, this.getView());
        }
    }

    private List<Long> getSelectedPks() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        List<Long> pks = new ArrayList<>();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                pks.add((Long) row.getPrimaryKeyValue());
            }
        }
        return pks;
    }
}
