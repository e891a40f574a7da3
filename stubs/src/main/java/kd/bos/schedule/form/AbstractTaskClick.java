// Stand-in for the host platform's scheduler: the base of the class that handles a click on a background
// task. The host binds it to the job, the task, the main view and the view that started the job (null
// once that page is closed); the task state comes from the scheduler (kd.bos.host.Scheduler).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.Scheduler;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;
    private IFormView parentView;

    /** Host side: what this click is about. */
    public void bind(JobFormInfo jobFormInfo, String taskId, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return Scheduler.task(taskId);
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** True while the progress form of this task is open. */
    public boolean isExistProgressForm() {
        String pageId = Scheduler.progressPage(taskId);
        return pageId != null && mainView.getView(pageId) != null;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setProgressPageId(String pageId) {
        Scheduler.progressPage(taskId, pageId);
    }
}
