package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the designer and monitor plug-ins.
 */
public class DesignerPluginUtil {

    private static final Log log = LogFactory.getLog(DesignerPluginUtil.class);

    /** The handle-log type of a transfer. */
    private static final String TRANSFER = "transfer";

    private DesignerPluginUtil() {
    }

    /**
     * True when the workflow service can be reached. Otherwise the view tells the user, so callers
     * only need to stop what they were doing.
     */
    public static boolean checkWorkflowInService(IFormView view) {
        try {
            if (ServiceFactory.getService(WorkflowService.class) != null) {
                return true;
            }
        } catch (RuntimeException e) {
            log.warn("workflow service unavailable: " + e.getMessage());
        }
        view.showTipNotification(ResManager.loadKDString("工作流服务暂不可用，请稍后再试。", "DesignerPluginUtil_1", "bos-wf-formplugin"));
        return false;
    }

    /**
     * Opens the form of a custom link of an approval record or a flowchart. The link names its form
     * (formId) and caption (name); all its params (btn, name, click, ...) go to the form as custom
     * params. The mobile click (clickMobileUserLabelMoving) opens the mobile form. A link without a
     * form opens nothing.
     */
    public static void showCustomizedForm(IFormView view, Map<String, String> params) {
        String formId = params == null ? null : params.get("formId");
        if (formId == null || formId.trim().isEmpty()) {
            log.warn("custom link without formId: " + params);
            return;
        }
        FormShowParameter parameter = "clickMobileUserLabelMoving".equals(params.get("click")) ? new MobileFormShowParameter()
                : new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(params.get("name"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().putAll(params);
        view.showForm(parameter);
    }

    /**
     * The transfer records of the task that the user took part in, oldest first: the transfers that
     * brought the task to the user, then those that the user and the later holders made. With
     * coordinate, the transfers of the coordination tasks that the task asked for. Empty when the
     * task was not transferred through the user.
     */
    public static List<TaskHandleLogEntity> getTransferRecordsData(String taskId, String userId, boolean coordinate,
            TaskService taskService) {
        List<TaskHandleLogEntity> transfers = new ArrayList<>();
        if (coordinate) {
            for (Map<String, Object> item : taskService.getApprovalRecordItemsByParentTaskId(Long.valueOf(taskId))) {
                transfers.addAll(taskService.getTaskHandleLogEntitiesByTaskIdAndType(
                        Long.valueOf(String.valueOf(item.get("taskId"))), TRANSFER));
            }
        } else {
            transfers.addAll(taskService.getTaskHandleLogEntitiesByTaskIdAndType(Long.valueOf(taskId), TRANSFER));
        }
        List<TaskHandleLogEntity> records = new ArrayList<>();
        Long holder = Long.valueOf(userId);
        TaskHandleLogEntity transfer;
        while ((transfer = nextTransfer(transfers, records, holder, false)) != null) {
            records.add(0, transfer);
            holder = transfer.getOwnerId();
        }
        holder = Long.valueOf(userId);
        while ((transfer = nextTransfer(transfers, records, holder, true)) != null) {
            records.add(transfer);
            holder = transfer.getAssigneeid();
        }
        return records;
    }

    /**
     * The first transfer not taken yet that the holder made (from), or that gave the task to the
     * holder (not from); null when there is none.
     */
    private static TaskHandleLogEntity nextTransfer(List<TaskHandleLogEntity> transfers, List<TaskHandleLogEntity> taken,
            Long holder, boolean from) {
        for (TaskHandleLogEntity transfer : transfers) {
            if (!taken.contains(transfer) && holder.equals(from ? transfer.getOwnerId() : transfer.getAssigneeid())) {
                return transfer;
            }
        }
        return null;
    }
}
