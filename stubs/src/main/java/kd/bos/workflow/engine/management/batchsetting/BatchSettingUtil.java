// Stand-in for the workflow engine: batch settings of process properties. The mutex lock is a row of the
// store's wf_batchsettingmutex (id = lock key, userid = holder); the job goes to the scheduler through
// JobForm.dispatch with the close callback "taskcloseback"; the task's custom data is {success, errormsg}.
package kd.bos.workflow.engine.management.batchsetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class BatchSettingUtil {
    private static final String MUTEX = "wf_batchsettingmutex";

    /** Takes the lock unless another batch setting holds it. */
    public static MutexResult requireBatchSettingMutexLock(String lockKey) {
        DynamicObject lock = Store.find(MUTEX, lockKey);
        if (lock != null) {
            return new MutexResult(false, lockKey, lock.get("userid"));
        }
        DynamicObject row = new DynamicObject();
        row.set("id", lockKey);
        row.set("userid", RequestContext.get().getCurrUserId());
        Store.save(MUTEX, row);
        Store.log("requireBatchSettingMutexLock", lockKey);
        return new MutexResult(true, lockKey, row.get("userid"));
    }

    /** Frees the lock (the batch task does so when it ends). */
    public static void releaseBatchSettingMutexLock(String lockKey) {
        if (Store.delete(MUTEX, new QFilter[] {new QFilter("id", "=", lockKey)}) > 0) {
            Store.log("releaseBatchSettingMutexLock", lockKey);
        }
    }

    public static void showRequireFailedTip(IFormView view, MutexResult result) {
        view.showTipNotification(ResManager.loadKDString("已有批量设置任务正在执行，请稍后再试。", "BatchSettingUtil_2", "bos-wf-engine"));
    }

    /** The stencil types of a comma-joined string; none for an empty one. */
    public static List<String> getStencilTypesFormString(String stencilTypes) {
        List<String> types = new ArrayList<>();
        if (stencilTypes != null && !stencilTypes.trim().isEmpty()) {
            types.addAll(Arrays.asList(stencilTypes.split(",")));
        }
        return types;
    }

    /** Starts the job at once in the background with a progress form whose close reaches the plug-in. */
    public static void dispatchJobFormInfo(IFormView view, Object plugin, BatchSettingJobInfo info) {
        JobInfo job = new JobInfo();
        job.setAppId("wf");
        job.setJobType(JobType.REALTIME);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByLang(RequestContext.get().getLang());
        job.setName(info.getName());
        job.setId(UUID.randomUUID().toString());
        job.setTaskClassname(info.getTaskClassname());
        job.setParams(info.getParams());
        JobFormInfo jobForm = new JobFormInfo(job);
        jobForm.setCaption(info.getCaption());
        jobForm.setCloseCallBack(new CloseCallBack(plugin, "taskcloseback"));
        jobForm.setCanBackground(true);
        jobForm.setCanStop(true);
        jobForm.setClickClassName(info.getClickClassName());
        JobForm.dispatch(jobForm, view);
    }

    /**
     * True when the progress form returned an ended task that succeeded; a failed one shows its reason,
     * one still running (sent to the background) gives false.
     */
    @SuppressWarnings("unchecked")
    public static boolean batchSettingTaskCloseCallBack(IFormView view, ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof Map)) {
            return false;
        }
        String taskInfoText = (String) ((Map<String, Object>) e.getReturnData()).get("taskinfo");
        TaskInfo task = taskInfoText == null ? null : SerializationUtils.fromJsonString(taskInfoText, TaskInfo.class);
        if (task == null || !task.isTaskEnd()) {
            return false;
        }
        Map<String, Object> result = task.getData() == null ? null : SerializationUtils.fromJsonString(task.getData(), Map.class);
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            view.showErrorNotification(String.format(ResManager.loadKDString("操作失败，原因：“%s”。", "BatchSettingUtil_1", "bos-wf-engine"),
                    result == null ? task.getStatus() : result.get("errormsg")));
            return false;
        }
        return true;
    }
}
