/*
 * Lets a user pick workflow processes for a delegation setting by embedding a process tree list in
 * this form's "contentpanel" container and returning the chosen rows to the caller.
 * afterCreateNewData applies the caller's latest-version flag and opens the list through
 * showProcDefForm. A later change of the latestversion field reopens the list with the new flag.
 * showProcDefForm caches the embedded list's page id under "sonPageId", and the OK handler reads
 * that key to reach the list's selection, so the list must be shown before OK is handled.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

public class DelegationProcDefPlugin extends AbstractWorkflowPlugin {
    private static final String BTNCANCEL = "btncancel";
    private static final String BTNOK = "btnok";
    /**
     * Key of the model field that holds the latest-version flag; it is set from the caller,
     * watched in propertyChanged and read again on OK.
     */
    private static final String LATESTVERSION = "latestversion";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btncancel", "btnok"});//选择流程页面，按钮监听
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object parameterLatestVersion = parameter.getCustomParam("isLatestVersion");//调用方传入的是否最新版本
        // The caller's value replaces the model's default only when it is given; without it the
        // field keeps whatever default the model created.
        if (parameterLatestVersion != null) {
            this.getModel().setValue(LATESTVERSION, parameterLatestVersion);
        }
        // 默认是否最新版本
        Boolean isLatestVersion = (Boolean) this.getModel().getValue(LATESTVERSION);
        //弹出审批流树形列表
        showProcDefForm(isLatestVersion);
    }

    /**
     * Builds the embedded list from this form's own custom params, so the caller's multi-select,
     * look-up, hide-hyperlink, preselection and audit-only options pass straight through. Each
     * call creates a new list page in the same container and overwrites the cached page id, so OK
     * always reads the most recently shown list.
     */
    private void showProcDefForm(Boolean isLatestVersion) {
        // 选择流程树形列表
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("wf_processtreelist");//流程选择基础页面
        parameter.setBillFormId("wf_delegateprocdeflist");//委托流程列表
        parameter.setCloseCallBack(new CloseCallBack(this, "addprocess"));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("contentpanel");
        parameter.setShowClose(false);
        parameter.setShowTitle(false);
        parameter.setMultiSelect((Boolean) this.getView().getFormShowParameter().getCustomParam("isMultiSelect"));
        parameter.setLookUp((Boolean) this.getView().getFormShowParameter().getCustomParam("isLookUp"));
        Object hideHyperlink = this.getView().getFormShowParameter().getCustomParam("hideHyperlink");
        parameter.setCustomParam("hideHyperlink", hideHyperlink);
        String selectedRows = (String) this.getView().getFormShowParameter().getCustomParam("selectedRows");
        // selectedRows is a JSON array of ids: "[101,102]" becomes Long[]{101, 102} and those rows
        // start selected; a null or empty string leaves nothing preselected.
        if (WfUtils.isNotEmpty(selectedRows)) {
            Long[] ids = SerializationUtils.fromJsonString(selectedRows, Long[].class);//已选项
            parameter.setSelectedRows(ids);
        }
        parameter.setCustomParam("isLatestVersion", isLatestVersion);
        Object isOnlyShowAuditFlow = getView().getFormShowParameter().getCustomParam("isOnlyShowAuditFlow");
        parameter.setCustomParam("isOnlyShowAuditFlow", isOnlyShowAuditFlow);
        parameter.setCustomParam("isHidenAppointedColumn", true);

        //委托设置流程选择标识
        parameter.setCustomParam("isFromDele", true);
        // Cached before the list is shown so that click can look the list view up by this id.
        this.getPageCache().put("sonPageId", parameter.getPageId());
        getView().showForm(parameter);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();//按钮标识(取消,确定)
        if ("btnok".equals(key)) {
            ListSelectedRowCollection rows = ((IListView) this.getView().getView(this.getPageCache().get("sonPageId")))
                    .getSelectedRows();
            // An empty selection only shows a tip; the form stays open and the cached page id is
            // kept for the next try.
            if (rows == null || rows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请至少选择一条流程。",
                        "DelegationProcDefPlugin_1", "bos-wf-formplugin", new Object[0]));
                return;
            }
            getView().returnDataToParent(rows);
            this.getPageCache().remove("sonPageId");

            Boolean isLatestVersion = (Boolean) this.getModel().getValue(LATESTVERSION);
            // A null field counts as true, so the parent's cache gets "true"; an unchecked flag
            // stores "false".
            isLatestVersion = isLatestVersion == null ? Boolean.TRUE : isLatestVersion;// 为空则默认为true
            this.getView().getParentView().getPageCache().put("isLatestVersion", String.valueOf(isLatestVersion));//设置上次的选项
            getView().close();
        } else if (BTNCANCEL.equals(key)) {
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();
        if (LATESTVERSION.equals(propName)) {
            Boolean isLatestVersion = (Boolean) newValue;
            showProcDefForm(isLatestVersion);
        }
    }
}
