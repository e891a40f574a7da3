package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ca.SignService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.entity.SignInfoForBatch;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * Helpers of the electronic signature on the approval pages.
 */
public class SignServiceUtil {

    /**
     * Whether the task control (the page cache "taskcontrol": the task's control JSON, which may be
     * empty or "null") turns the setting on, e.g. "dataSignedVerify" or "dataSignedAdd". The value
     * may be a Boolean or the text "true".
     */
    public static boolean isControlSetting(String taskControl, String key) {
        Map<String, Object> control = WfCommonUtil.getValueFromMapJson(taskControl);
        return WfCommonUtil.getBooleanValueFromJson(control, key);
    }

    /**
     * Collects the batch of the batch approval page (custom param "taskids": a list of task ids or
     * their comma-joined text): the tasks whose bills are to be signed ("dataSignedAdd") or
     * verified ("dataSignedVerify"), and those that need neither. The number of tasks goes to the
     * page cache as "totalCount".
     */
    public static SignInfoForBatch collectionData(IFormView view) {
        Object ids = view.getFormShowParameter().getCustomParam("taskids");
        List<Long> taskIds = new ArrayList<>();
        for (Object id : ids instanceof List ? (List<?>) ids : ids == null ? new ArrayList<>() : java.util.Arrays.asList(ids.toString().split(","))) {
            taskIds.add(Long.valueOf(id.toString().trim()));
        }
        WorkflowService service = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        SignInfoForBatch info = new SignInfoForBatch();
        Set<String> entities = new LinkedHashSet<>();
        for (Long taskId : taskIds) {
            TaskInfo task = service.getTaskService().findTaskByIdAndType(taskId, "toHandle");
            Map<String, String> target = null;
            if (task != null && isControlSetting(task.getControl(), "dataSignedAdd")) {
                target = info.getSignTask();
            } else if (task != null && isControlSetting(task.getControl(), "dataSignedVerify")) {
                target = info.getVerifySignTask();
            }
            if (target == null) {
                info.getNoSignTaskIds().add(taskId);
            } else {
                target.put(String.valueOf(taskId), task.getBusinessKey());
                info.getBusinessAndBillnoMapping().put(task.getBusinessKey(), task.getBillNo());
                entities.add(task.getEntityNumber());
            }
        }
        info.setTaskIds(taskIds);
        info.setEntityNumber(entities.isEmpty() ? null : entities.iterator().next());
        info.setSignForSameEntity(entities.size() <= 1);
        info.setNoSignTask(entities.isEmpty());
        view.getPageCache().put("totalCount", String.valueOf(taskIds.size()));
        return info;
    }

    /**
     * Verifies the saved signatures of the bills to verify. A bill that was never signed, or whose
     * data changed since, fails: its task is no longer submitted and the fail list gets
     * "[bill number]...".
     */
    public static void verifySignsForBatch(SignInfoForBatch info, List<String> failList) {
        String format = ResManager.loadKDString("[%1$s]验签失败：%2$s", "SignServiceUtil_1", "bos-wf-formplugin");
        for (Map.Entry<String, String> task : info.getVerifySignTask().entrySet()) {
            VerifySignInfo verified = SignServiceHelper.verifySignById(info.getEntityNumber(), task.getValue());
            if (verified == null || !verified.isSuccess()) {
                String reason = verified == null ? ResManager.loadKDString("单据未签名。", "SignServiceUtil_2", "bos-wf-formplugin")
                        : verified.getMessage() != null ? verified.getMessage()
                        : ResManager.loadKDString("单据数据已变更。", "SignServiceUtil_3", "bos-wf-formplugin");
                failList.add(String.format(format, info.getBusinessAndBillnoMapping().get(task.getValue()), reason));
                info.removeTask(Long.valueOf(task.getKey()));
            }
        }
    }

    /**
     * Asks the client to sign the digests of the bills to sign. Returns true when it did: the batch
     * is submitted once the client answers (the sign callback), so the batch info and the fail list
     * wait in the page cache ("signInfoForBatch", "failList") and the page shows the loading mask.
     * Returns false when there is nothing to sign.
     */
    public static boolean signForBatch(SignInfoForBatch info, SignScheme signScheme, SignOperateCallback callback,
            List<String> failList, IFormView view) {
        if (info.getSignTask().isEmpty()) {
            return false;
        }
        DynamicObjectCollection bills = new DynamicObjectCollection();
        for (String businessKey : info.getSignTask().values()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey, info.getEntityNumber());
            if (bill != null) {
                bills.add(bill);
            }
        }
        Map<Object, Object> clearTexts = SignService.computeDigests(info.getEntityNumber(), bills);
        OperationResult result = new OperationResult();
        result.setClearText(SerializationUtils.toJsonString(clearTexts));
        OperateOption options = OperateOption.create();
        options.setVariableValue("signCallbackFlag", "true");
        callback.setOption(options);
        callback.sign(result, true);
        view.getPageCache().put("signInfoForBatch", SerializationUtils.toJsonString(info));
        view.getPageCache().put("failList", SerializationUtils.toJsonString(failList));
        showLoading(view, ResManager.loadKDString("正在签名，请稍候。", "SignServiceUtil_4", "bos-wf-formplugin"), true);
        return true;
    }

    /**
     * Shows the page's loading mask with the text, or hides it.
     */
    public static void showLoading(IFormView view, String text, boolean show) {
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("text", text);
        proxy.addAction(show ? "showLoading" : "hideLoading", args);
    }
}
