/*
 * List plugin that batch-sets common yes/no properties on the selected process rows. On creation
 * it fills an entry grid from the workflow model's shared "general" properties. Clicking the set
 * button checks permission, selection and that at least one row is changed, then asks for
 * confirmation. A Yes answer takes a named mutex lock, builds the property and id lists,
 * dispatches a background job and writes an operation log. When the job form closes with
 * "taskcloseback", success shows a notification and refreshes the list.
 */
package kd.bos.workflow.design.batchsetting.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.model.ShareConfig;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingJobInfo;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.MutexResult;
import kd.bos.workflow.engine.management.batchsetting.task.GeneralPropertyBatchSettingTask;

public class WorkflowGeneralPropertyListPlugin extends AbstractListPlugin {

    protected static final String BTN_SET = "btnset";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String ENTRYENTITY_PROPERTYNAME = "propertyname";
    protected static final String ENTRYENTITY_PROPERTYVALUE = "propertyvalue";
    protected static final String ENTRYENTITY_GROUP = "group";
    protected static final String ENTRYENTITY_PROPERTY = "property";
    protected static final String ENTRYENTITY_STENCILTYPES = "stenciltypes";

    /**
     * This callback id links the dialog opened in setGeneralProperties to confirmCallBack, so both
     * places must use the same value.
     */
    private static final String KEY_CONFIRMOPERATION = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive the button event.
        this.addClickListeners(new String[] {BTN_SET});
    }

    @Override
    public void afterCreateNewData(EventObject e){
        this.initControlVisibility();
        this.initGeneralPropertyList();
    }

    private void initControlVisibility(){
        // The set button is hidden whenever the UI language is not Simplified Chinese, so batch
        // setting is only reachable in that locale.
        if (!Lang.get().equals(Lang.zh_CN)) {
            getView().setVisible(Boolean.FALSE, new String[] {BTN_SET});
        }
    }

    private void initGeneralPropertyList(){
        List<ShareConfig> shareInfos = DesignerModelUtil.getDomainModelSharedProperties("WorkflowModel", "general");
        int size = shareInfos.size();
        // With no shared properties the grid stays empty. setGeneralProperties then finds no
        // changed row and refuses to continue.
        if(size < 1){
            return;
        }
        // All rows are created up front, so grid row i lines up with shareInfos index i in the
        // loop below.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
        for(int i = 0; i < size; i++){
            ShareConfig shareInfo = shareInfos.get(i);
            getModel().setValue(ENTRYENTITY_PROPERTYNAME, shareInfo.getPropertyName(),i);
            getModel().setValue(ENTRYENTITY_GROUP, shareInfo.getGroup(),i);
            getModel().setValue(ENTRYENTITY_PROPERTY, shareInfo.getProperty(),i);
            // Stencil types are stored as one comma-joined string. confirmSetting splits them back
            // through BatchSettingUtil.getStencilTypesFormString.
            String stencilTypes = WfUtils.listToString(shareInfo.getStencilTypes(), ",");
            getModel().setValue(ENTRYENTITY_STENCILTYPES, stencilTypes,i);
        }
    }

    @Override
    public void click(EventObject evt){
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (BTN_SET.equals(key)) {
            this.setGeneralProperties();
        }
    }

    private void setGeneralProperties(){
        // The current user id is parsed as a long, so a non-numeric id would throw here before any
        // tip is shown.
        boolean permFlag = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_processinfo", "1CWJ9Q+=HU64");
        if(!permFlag) {
            getView().showTipNotification(ResManager.loadKDString("您没有“批量修改”的权限。",
                    "WorkflowGeneralPropertyListPlugin_1", "bos-wf-formplugin"));
            return;
        }

        // This cast assumes the plugin is always attached to a list view.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要批量设置的流程或方案。",
                    "WorkflowGeneralPropertyListPlugin_2", "bos-wf-formplugin"));
            return;
        }

        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getEntryEntity(ENTRYENTITY);
        // 判断是否放弃所有属性不更改
        boolean selected = false;
        // Any value other than "donothing" counts as a change, including null. A null value later
        // becomes false in confirmSetting, because only "yes" maps to true.
        for(DynamicObject dynamicObject : collection ){
            String value = dynamicObject.getString(ENTRYENTITY_PROPERTYVALUE);
            if(!"donothing".equals(value)){
                selected = true;
                break;
            }
        }
        if(!selected){
            getView().showTipNotification(ResManager.loadKDString("请在“可快速设置的常用属性”中修改要批量设置的属性。",
                    "WorkflowGeneralPropertyListPlugin_3", "bos-wf-formplugin"));
            return;
        }

        // The user's answer arrives asynchronously through confirmCallBack, matched by
        // KEY_CONFIRMOPERATION.
        getView().showConfirm(ResManager.loadKDString("设置的属性将被应用至所选流程的全部节点，此过程中所选流程的动态配置方案不支持修改，确认操作？",
                "WorkflowGeneralPropertyListPlugin_4", "bos-wf-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_CONFIRMOPERATION));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId= e.getCallBackId();
        if (KEY_CONFIRMOPERATION.equals(callBackId)) {
            confirmSetting(e);
        }
    }

    /**
     * 确认设置后开启后台任务去执行设置
     */
    private void confirmSetting(MessageBoxClosedEvent e){
        // No or a closed dialog returns before the lock is requested, so nothing is held.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        // The lock is shared through the name "batch_setting_properties". When it is already
        // taken, a tip is shown and no job is dispatched.
        MutexResult result = BatchSettingUtil.requireBatchSettingMutexLock("batch_setting_properties");
        if (!result.isSuccess()) {
            BatchSettingUtil.showRequireFailedTip(this.getView(), result);
            return;
        }

        // The selection is read again here, at confirmation time, not carried over from the
        // earlier check.
        ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();

        BatchSettingProperty property = null;
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getEntryEntity(ENTRYENTITY);
        List<BatchSettingProperty> properties = new ArrayList<>(collection.size());
        for(DynamicObject dynamicObject : collection ){
            String value = dynamicObject.getString(ENTRYENTITY_PROPERTYVALUE);
            if("donothing".equals(value)){
                continue;
            }
            // "yes" maps to true and every other kept value maps to false. For example, grid
            // values yes, donothing, no give two properties, true then false.
            boolean booValue = "yes".equals(value);
            property = new BatchSettingProperty();
            property.setValue(booValue);
            property.setGroup(dynamicObject.getString(ENTRYENTITY_GROUP));
            property.setProperty(dynamicObject.getString(ENTRYENTITY_PROPERTY));
            String stencilTypes = dynamicObject.getString(ENTRYENTITY_STENCILTYPES);
            property.setStencilTypes(BatchSettingUtil.getStencilTypesFormString(stencilTypes));
            properties.add(property);
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            // Primary keys are cast to Long, so any other key type would throw ClassCastException.
            ids.add((Long) row.getPrimaryKeyValue());
        }

        BatchSettingJobInfo info = new BatchSettingJobInfo();
        String title = ResManager.loadKDString("通用属性批量设置",
                "WorkflowGeneralPropertyListPlugin_5", "bos-wf-formplugin");
        info.setName(title);
        info.setCaption(title);
        info.setTaskClassname(GeneralPropertyBatchSettingTask.class.getCanonicalName());
        info.setClickClassName(ProcessInfoInitializeTaskClick.class.getCanonicalName());
        info.putParam("ids", ids);
        // Properties travel to the job as one JSON string, while the ids are passed as a list.
        info.putParam("properties", SerializationUtils.toJsonString(properties));

        // The plugin passes itself along with the job info. closedCallBack below handles the
        // "taskcloseback" close action.
        BatchSettingUtil.dispatchJobFormInfo(this.getView(), this, info);
        // The operation log is written right after dispatch, whatever the job's later outcome.
        WfUtils.addOpLog("wf_processinfo", "batchModify",
                new MultiLangEnumBridge("批量修改", "BatchSettingUtil_4", "bos-wf-engine"),
                new MultiLangEnumBridge("流程通用属性批量设置", "WorkflowGeneralPropertyListPlugin_7", "bos-wf-formplugin"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        if ("taskcloseback".equals(actionId)) {
            this.taskCloseCallBack(e);
        } else {
            // Any other close action falls through to the base class handling.
            super.closedCallBack(e);
        }
    }

    private void taskCloseCallBack(ClosedCallBackEvent e){
        // The notification and refresh happen only when the helper returns true. A false result
        // leaves the view unchanged here.
        boolean result = BatchSettingUtil.batchSettingTaskCloseCallBack(this.getView(), e);
        if (result) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "WorkflowGeneralPropertyListPlugin_8", "bos-wf-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

}
