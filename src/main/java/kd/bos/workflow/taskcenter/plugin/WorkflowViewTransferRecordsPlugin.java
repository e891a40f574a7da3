/*
 * Lists the transfer history of one user on one task. After new data is created, archive routing
 * info is injected and the custom parameters taskId, userId and coordinate are read. The
 * taskhandlelogentity grid then gets one row per handle log; if no logs are found, a tip is shown.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.service.archive.ArchiveFormService;

public class WorkflowViewTransferRecordsPlugin extends AbstractWorkflowPlugin {
    private static final String ENTRY_ENTITY = "taskhandlelogentity";
    private static final String FIELD_TRANSFEROR = "transferor";
    private static final String FIELD_TRANSFEREE = "transferee";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_TIMEFIELD = "timefield";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ArchiveFormService.create().injectArchiveRouteInfo(getView());
        initEntryEntity();
    }

    private void initEntryEntity() {
        FormShowParameter parameter = getView().getFormShowParameter();
        String taskId = (String) parameter.getCustomParam("taskId");
        String userId = (String) parameter.getCustomParam("userId");
        // Coordinate is true only when the parameter is Boolean.TRUE; a missing value or any other
        // value gives false.
        boolean coordinate = (Boolean.TRUE.equals(parameter.getCustomParam("coordinate"))) ? true : false;

        // DesignerPluginUtil is tried first. The delegate-transfer query runs only when it returns
        // null or empty, and it needs taskId and userId as numeric strings.
        List<TaskHandleLogEntity> taskHandleLogs = DesignerPluginUtil.getTransferRecordsData(taskId, userId, coordinate, getTaskService());
        if (null == taskHandleLogs || taskHandleLogs.isEmpty()) {
            taskHandleLogs = getTaskService().getDelegateTransferRecordsData(
                    Long.valueOf(taskId), Long.valueOf(userId), coordinate);
        }

        IDataModel model = getModel();
        if (null != taskHandleLogs && !taskHandleLogs.isEmpty()) {
            // All rows are created at once, so row i can be filled straight from log i.
            model.batchCreateNewEntryRow(ENTRY_ENTITY, taskHandleLogs.size());
            final int size = taskHandleLogs.size();
            TaskHandleLogEntity handleLog = null;
            for (int i = 0; i < size; i++) {
                handleLog = taskHandleLogs.get(i);
                // A null owner, assignee or opinion is shown as an empty cell.
                String ownerName = StringUtils.defaultString(handleLog.getOwnerFormat());
                String assigneeName = StringUtils.defaultString(handleLog.getAssigneeFormat());
                model.setValue(FIELD_TRANSFEROR, ownerName, i);
                model.setValue(FIELD_TRANSFEREE, assigneeName, i);
                model.setValue(FIELD_MESSAGE, StringUtils.defaultString(handleLog.getOpinion()), i);
                model.setValue(FIELD_TIMEFIELD, handleLog.getCreateDate(), i);
            }
            // The early return keeps the tip from showing when rows were filled.
            return;
        }

        getView()
                .showTipNotification(
                        String.format(
                                ResManager.loadKDString(
                                        "\u8be5%s\u4efb\u52a1\u53ef\u80fd\u5df2\u7ecf\u88ab\u64a4\u56de\uff0c\u6216\u8be5\u6d41\u7a0b\u5df2\u572810\u5929\u524d\u7ed3\u675f\uff0c\u8f6c\u4ea4\u5386\u53f2\u88ab\u6e05\u7a7a\uff0c\u4e0d\u652f\u6301\u67e5\u770b\u3002",
                                        "WorkflowViewTransferRecordsPlugin_0", "bos-wf-formplugin", new Object[0]),
                                WfConfigurationUtil.getTransferName()));
    }

}
