/*
 * Runs the dialog in which a process administrator enters a note before a process instance is
 * forcibly terminated. After new data is created, the subprocess option panel is shown only when
 * the caller passed showAbandonSubProcFlex as Boolean TRUE. Clicking OK can first check the "force
 * terminate" permission. In "api" mode, confirm() then terminates the instance through the
 * management service, writes an operation log and notifies the parent view. Otherwise it hands the
 * message and the main-process choice back to the parent. After the permission check passes, the
 * dialog closes on every path.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程管理员强制终止时填写备注信息。
 */
public class AdminAbandonOptionPlugin extends AbstractFormPlugin {
    private final static String BTNOK = "btnok";
    private final static String ABANDONSUBPROCFLEX = "abandonsubprocflex";
    private final static String RADIOGROUPFIELD = "radiogroupfield";
    /**
     * Only value "2" is tested later. "1", any other value or no selection all keep the main
     * process running.
     */
    private final static String RADIOGROUPFIELD_VALUE_MAINPROCCONTINUE = "1";
    private final static String RADIOGROUPFIELD_VALUE_ABANDONMAINPROC = "2";
    /**
     * This custom parameter key is read in both afterCreateNewData and confirm. Only Boolean.TRUE
     * counts, so a string "true" leaves the panel hidden.
     */
    private final static String SHOWABANDONSUBPROCFLEX = "showAbandonSubProcFlex";
    private final static String ABANDONMESSAGE = "abandonMessage";
    private final static String ABANDONMAINPROCESS = "abandonMainProcess";
    private static Log log = LogFactory.getLog(AdminAbandonOptionPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click() would never be called for the OK button.
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The panel is hidden first and shown again only on an explicit TRUE, so a missing
        // parameter leaves it hidden.
        this.getView().setVisible(Boolean.FALSE,new String[]{ABANDONSUBPROCFLEX});
        boolean showAbandonSubProcFlex = Boolean.TRUE.equals(customParams.get(SHOWABANDONSUBPROCFLEX));
        if(showAbandonSubProcFlex){
            this.getView().setVisible(Boolean.TRUE,new String[]{ABANDONSUBPROCFLEX});
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        if (BTNOK.equals(ctrl.getKey())) {
            confirm();
        }
    }

    private void confirm() {
        // The permission check runs only when the caller passes "wfexecution". Any other value, or
        // none, skips it.
        String permission = (String) this.getView().getFormShowParameter().getCustomParam("permission");
        if ("wfexecution".equals(permission)) {
            String appId = "a479ec06000000ac";
            String entityNum = "wf_execution";
            // When the form was opened under app id "bpm" (in any letter case), the check targets
            // the BPM application id and the execution tree entity.
            if ("bpm".equalsIgnoreCase(getView().getFormShowParameter().getAppId())) {
                appId = "194JD185SVFC";
                entityNum = "wf_execution_tree";
            }
            // On denial the method returns before close(), so the dialog stays open and the user
            // sees the tip.
            if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, entityNum, "/8M3RG6213GO")) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有“强制终止流程”的权限。", "WorkflowProcessInstancePlugin_10", "bos-wf-formplugin"));
                return;
            }
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean showAbandonSubProcFlex = Boolean.TRUE.equals(customParams.get(SHOWABANDONSUBPROCFLEX));
        Object msg = this.getModel().getValue("message");
        String radioGroupVal = (String)this.getModel().getValue(RADIOGROUPFIELD);
        // For example, if the panel is hidden but the radio still reads "2", this is false, so the
        // main process is never abandoned from a hidden choice.
        boolean abandonMainProcess = showAbandonSubProcFlex&&RADIOGROUPFIELD_VALUE_ABANDONMAINPROC.equals(radioGroupVal);
        // In "api" mode the termination happens here. Otherwise the parent view is expected to act
        // on the returned data.
        if ("api".equals(this.getView().getFormShowParameter().getCustomParam("api"))) {
            Long pk = (Long) this.getView().getFormShowParameter().getCustomParam("executionId");
            if (WfUtils.isNotEmpty(pk)) {
                WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
                try {
                    ILocaleString data = null;
                    // The message value is treated as a locale-to-text map and copied entry by
                    // entry into a LocaleString. A null message passes null data.
                    if (msg != null) {
                        data = new LocaleString();
                        Map<String, String> map = (Map<String, String>) msg;
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            data.put(entry.getKey(), entry.getValue());
                        }
                    }
                    String dynType = null;
                    // A null dynType asks for the default termination. "forceAbortAll" is sent
                    // only when the user chose to abandon the main process.
                    if(abandonMainProcess){
                        dynType = "forceAbortAll";
                    }
                    wfService.getManagementService().abandonProcessInstance(pk, data, dynType);
                    // The log is written only after abandonProcessInstance returns. It records the
                    // instance id in the form "proInstanceId:[123]".
                    WfUtils.addOpLogByAppId(ProcessInstancePluginUtil.getPermissionAppId(this.getView()), ProcessInstancePluginUtil.getPermissionEntity(this.getView()), "feiqi", new MultiLangEnumBridge("强制终止流程", "AbandonProcessCmd_4", "bos-wf-engine"), null, new Object[]{String.format("proInstanceId:[%s]", pk)});
                    // The notification goes to the parent view because this dialog closes right
                    // after. It is shown for 3000 milliseconds.
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("强制终止成功。", "ProcessInstancePluginUtil_28", "bos-wf-formplugin"), 3000);
                    this.getView().sendFormAction(this.getView().getParentView());
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                    this.getView().getParentView().showErrorNotification(e.getMessage());
                }
            }
        } else {
            // The parent receives exactly two keys, abandonMessage and abandonMainProcess, and
            // performs the termination itself.
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put(ABANDONMESSAGE, msg);
            returnData.put(ABANDONMAINPROCESS, abandonMainProcess);
            this.getView().returnDataToParent(returnData);
        }
        this.getView().close();
    }
}
