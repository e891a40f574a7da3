/*
 * Confirmation dialog shown when key fields of a bill have changed and resubmitting restarts
 * approval from the current node. On mobile it only shows one warning text. Otherwise it parses
 * the "sensitivefieldinfo" JSON parameter and shows the header, the warning and the changed field
 * names. Clicking OK returns the original parameter string to the parent unchanged and closes the
 * dialog.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

public class SensitiveFieldChangePlugin extends AbstractWorkflowPlugin {

    private static final String BTNOK = "btnok";
    private static final String TEXT = "text";
    private static final String TEXT11 = "text11";
    private static final String TEXT1 = "text1";
    public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // On mobile a single combined warning is shown and the field details are not parsed.
        if (formShowParameter instanceof MobileFormShowParameter) {
            getModel().setValue("textfield", ResManager.loadKDString("系统检测到关键字段的值发生变化，提交后，将从本节点开始重新进行审批，是否继续提交？", "SensitiveFieldChangePlugin_3", BOS_WF_FORMPLUGIN));
            return;
        }
        String sensitiveFieldInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("sensitivefieldinfo");
        // A missing or empty parameter leaves all three text fields blank.
        if (WfUtils.isNotEmpty(sensitiveFieldInfoStr)) {
            Map<String, Object> sensitiveFieldInfoMap = SerializationUtils.fromJsonString(sensitiveFieldInfoStr, Map.class);
            // A JSON value that parses to null or to an empty map also leaves the fields blank.
            if (sensitiveFieldInfoMap == null || sensitiveFieldInfoMap.isEmpty()) {
                return;
            }
            // changeFieldNames is shown as a ready-made string and is not formatted here.
            String changeFieldNames = (String) sensitiveFieldInfoMap.get("changeFieldNames");
            getModel().setValue(TEXT11, ResManager.loadKDString("系统检测到以下字段的值发生变化：", "SensitiveFieldChangePlugin_1", BOS_WF_FORMPLUGIN));
            getModel().setValue("text", ResManager.loadKDString("关键字段的值已经发生变化，提交后，将从本节点开始重新进行审批，是否继续提交？", "SensitiveFieldChangePlugin_2", BOS_WF_FORMPLUGIN));
            getModel().setValue(TEXT1, changeFieldNames);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[] { BTNOK });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is not checked, and the parent receives a map holding the raw
        // sensitivefieldinfo string exactly as it was passed in.
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("sensitivefieldinfo", this.getView().getFormShowParameter().getCustomParam("sensitivefieldinfo"));
        getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
