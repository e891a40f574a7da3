package kd.bos.workflow.monitor.plugin.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.pojo.ErrorAbandonProcess;
import kd.bos.workflow.monitor.plugin.vo.ErrorAbandonVo;

/**
 * Client click handler of the batch force-terminate task. While the task runs it shows the progress
 * form; once the task has ended it shows the outcome, like the process-instance list does when the
 * progress form closes.
 */
public class BatchAbandonTaskClick extends AbstractTaskClick {

    private final Log logger = LogFactory.getLog(BatchAbandonTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            this.showResult(taskInfo.getData());
            // Only a list parent is refreshed, so it shows the terminated instances.
            if (parentView instanceof IListView) {
                ((IListView) parentView).refresh();
            }
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
                    "BatchAbandonTaskClick_1", "bos-wf-formplugin"));
        } else {
            this.showProgressForm(parentView);
        }
    }

    /**
     * The success notice when no instance failed, else the failures in wf_errorabondontips. A task
     * that fed back nothing (a stopped or refused batch) shows nothing.
     */
    private void showResult(String data) {
        if (WfUtils.isEmpty(data)) {
            return;
        }
        ErrorAbandonVo result;
        try {
            result = new ObjectMapper().readValue(data, ErrorAbandonVo.class);
        } catch (JsonProcessingException ex) {
            logger.warn("ErrorAbandonVo: " + ex);
            return;
        }
        List<ErrorAbandonProcess> failures = result.getErrorAbandonProcesses();
        if (failures == null || failures.isEmpty()) {
            this.getMainView().showSuccessNotification(ResManager.loadKDString("强制终止成功。", "WorkflowTCDataPlugin_50", "bos-wf-formplugin"));
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("wf_errorabondontips");
            param.setCustomParam("errorAbandonVo", SerializationUtils.toJsonString(result));
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getMainView().showForm(param);
        }
    }

    private void showProgressForm(IFormView view) {
        // Only one progress form is opened per task, however often this is clicked.
        if (this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!WfUtils.isEmpty(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        showParameter.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(this.getJobFormInfo()));
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        // The job's close callback ("taskcloseback") hands the ended task to the list plug-in.
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
