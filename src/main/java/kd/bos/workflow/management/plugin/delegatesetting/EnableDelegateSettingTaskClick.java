/*
 * Handles clicks on the delegation-enabling background task from its launching page. Once the task
 * has ended, it clears the task and reads the "results" JSON that EnableDelegateSettingTask fed
 * back. It splits the results into successes and failures and shows a batch message whose details
 * open the "wf_delegatedefeatedinfo" form with the failures. A list parent is then refreshed.
 * While the task runs, a click opens the "sch_taskprogress" modal on the parent view, or shows a
 * message when that view is gone.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.engine.utils.BatchStandardTipsTitleBuilder;
import kd.bos.bec.engine.utils.StandardTips;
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

public class EnableDelegateSettingTaskClick extends AbstractTaskClick {
    private Log logger = LogFactory.getLog(this.getClass().getName());
    private static final String ROWSSIZE = "rowsSize";

    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            IFormView mainView = this.getMainView();
            if (taskInfo.isTaskEnd()) {
                // The task data is a JSON map whose "results" value is itself a JSON string, so
                // getResults parses it a second time.
                Map<String, String> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                String resultStr = data.get("results");
                List<DelegateSettingBatchResult> results = getResults(resultStr);
                // Splits by the success flag: 5 results with 2 failures give 3 successes, 2
                // failures and a total of 5 in the message title.
                List<DelegateSettingBatchResult> successList =
                        results.stream().filter(DelegateSettingBatchResult::getSuccess).collect(Collectors.toList());
                List<DelegateSettingBatchResult> failList =
                        results.stream().filter(item -> !item.getSuccess()).collect(Collectors.toList());
                // Each failure becomes one tip line naming its assignor and trustee.
                List<String> failTipsList = failList.stream().map(item -> ResManager.loadKDString("委托人:{0} 受托人:{1}",
                        "WorkflowDelegateSettingListPlugin_26", "bos-wf-formplugin", new Object[]{item.getAssignorName(), item.getTrusteeName()})).collect(Collectors.toList());
                this.logger.info(String.format("EnableDelegateSettingTaskClick,parentView is %s;" + ROWSSIZE + " is %s", parentView, results.size()));
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("wf_delegatedefeatedinfo");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The failures are handed to the detail form as a JSON string.
                parameter.setCustomParam("failList", SerializationUtils.toJsonString(failList));
                StandardTips.view(mainView).batchOptionMsg(
                                new BatchStandardTipsTitleBuilder().setHandleName(ResManager.loadKDString("启用", "WorkflowDelegateSettingListPlugin_25", "bos-wf-formplugin", new Object[0]))
                                        .setFailCount(failList.size()).setSuccessCount(successList.size()).setTotal(results.size()).build(),
                        StandardTips.batchOptionMsgContent(failTipsList), parameter);
                // Refreshing a list parent shows the new enabled state of the settings.
                if (parentView instanceof IListView) {
                    ((IListView) parentView).refresh();
                }

            }
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
                    "EnableDelegateSettingTaskClick_2",
                    "bos-wf-formplugin", new Object[0]));
        } else {
            this.showProgressForm(parentView);
        }

    }

    /**
     * Returns early when a progress form already exists, so repeated clicks do not stack progress
     * modals.
     */
    private void showProgressForm(IFormView view) {
        if (this.isExistProgressForm()) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!WfUtils.isEmpty(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }

        // The form receives the service app id, the serialized job info and the task id, and it
        // reuses the job's close callback.
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The modal is opened on the parent view, so the main view sends that view's form action
        // for the modal to reach the client.
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }

    /**
     * A parse failure is logged and yields an empty list, so the message then shows zero successes
     * and zero failures.
     */
    private List<DelegateSettingBatchResult> getResults(String json) {
        try {
            return new ObjectMapper().readValue(json, new TypeReference<List<DelegateSettingBatchResult>>() {
            });
        } catch (JsonProcessingException e) {
            logger.warn(e);
            return new ArrayList<>(0);
        }
    }

}
