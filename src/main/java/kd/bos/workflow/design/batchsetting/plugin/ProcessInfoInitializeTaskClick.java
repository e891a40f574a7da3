/*
 * Handles a click on a batch-setting task's entry in the task bar: click queries the task and
 * picks one of three outcomes, and only a running task whose starting page is still open reaches
 * showProgressForm. That method builds a modal progress form from the job's form info, opens it on
 * the starting page and records its page id, and it opens nothing when isExistProgressForm reports
 * a form already.
 */
package kd.bos.workflow.design.batchsetting.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.workflow.engine.WfUtils;

/**
 * Client click handler of the process batch-setting tasks. While a task runs it shows the progress
 * form again, whose close hands the task to the page that started it ("taskcloseback"); an ended task
 * is cleared from the task bar.
 */
public class ProcessInfoInitializeTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        // The ended check comes first, so a finished task is cleared whether or not its starting
        // page is still open.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
                    "ProcessInfoInitializeTaskClick_1", "bos-wf-formplugin"));
        } else {
            this.showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        if (this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A blank caption is skipped, leaving the progress form's own caption.
        if (!WfUtils.isEmpty(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        showParameter.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(this.getJobFormInfo()));
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        // The job's close callback is reused as it is, instead of one pointing at this handler.
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form is shown on the parent view, but the click reached the main view, which sends
        // that view's pending actions.
        this.getMainView().sendFormAction(view);
        // The recorded page id is what a later click's form check relies on.
        this.setProgressPageId(showParameter.getPageId());
    }
}
