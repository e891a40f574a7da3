// Stand-in for the host platform's scheduler: the base of a background task. The scheduler (here
// kd.bos.host.Scheduler) binds the task to its TaskInfo; progress, custom data and a stop go there.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.host.Scheduler;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();
    private boolean stopRequested;

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    /** Host side: the task state this run reports to, and whether the user asked it to stop. */
    public void bind(TaskInfo taskInfo, boolean stopRequested) {
        this.taskInfo = taskInfo;
        this.stopRequested = stopRequested;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        Scheduler.progress(taskInfo.getId(), progress, desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(SerializationUtils.toJsonString(data));
    }

    public boolean isStop() {
        return stopRequested;
    }

    public void stop() {
        taskInfo.setStatus("STOPPED");
        taskInfo.setTaskEnd(true);
    }
}
