// Stand-in for the host platform's scheduler: dispatches a job from a form. The job is recorded on the
// view; a REALTIME job's task runs at once with the job's params (passed through JSON, as the scheduler
// stores them); the progress form sch_taskprogress opens with the job's close callback. When that form
// closes, the host returns {"taskinfo": JSON of the task state} (see the launcher).
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Record;
import kd.bos.host.Scheduler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        Map<String, Object> params = JSON.parseObject(SerializationUtils.toJsonString(job.getParams()));
        Map<String, Object> dispatched = new LinkedHashMap<>();
        dispatched.put("taskClass", job.getTaskClassname());
        dispatched.put("params", params);
        dispatched.put("clickClass", jobFormInfo.getClickClassName());
        dispatched.put("caption", jobFormInfo.getCaption());
        Record.of(view).add("jobs", dispatched);
        if (job.getJobType() != JobType.REALTIME) {
            return;
        }
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> run = Scheduler.run(job.getId(), task, params, false);
        dispatched.put("task", run);

        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("sch_taskprogress");
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCaption(jobFormInfo.getCaption());
        progress.setCustomParam("ServiceAppId", job.getAppId());
        progress.setCustomParam("sch_clientjobinfo", SerializationUtils.toJsonString(jobFormInfo));
        progress.setCustomParam("sch_taskid", run.get("taskId"));
        progress.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(progress);
        Scheduler.progressPage((String) run.get("taskId"), progress.getPageId());
    }
}
