/*
 * Lets the user hand a batch of pending tasks to another user. Clicking the confirm button runs
 * transferTask, which reads the chosen user, the opinion and the subscribe flag from the model,
 * and the task ids from the custom parameter "taskIds". Non-business tasks go through the task
 * service's tasksTransfer. Business tasks go through MessageCenterServiceImpl.transferBizTask, and
 * wrapResult merges that outcome into the same result map. The map is returned to the parent, the
 * form closes and an operation log entry is written; before any of this, the user picker is
 * limited by filters and a pre-selection check.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.util.UserShowFormUtil;

public class WorkflowTransferTohandleTaskPlugin extends AbstractWorkflowPlugin {

  /**
   * Keys of this form's model fields and button; TRANSFERTO is both the user picker control and
   * the field read back in transferTask.
   */
  private static final String TRANSFERTO = "transferto";
  private static final String SUBSCRIBE = "subscribe";
  private static final String SUGGESTION = "suggestion";
  private static final String CONFIRMBTN = "confirmbtn";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The click listener is what lets click() see the confirm button, and the picker hooks must be
    // attached here, before the user can open it.
    addClickListeners(CONFIRMBTN);
    showUsersAddCustomParam();

  }
  /**
   * 添加参数给人员选择器
   */
  private void showUsersAddCustomParam() {
    BasedataEdit bosUserF7 = (BasedataEdit) this.getControl(TRANSFERTO);
    // Before the picker opens, UserShowFormUtil fills its show parameter; a false result cancels
    // the event, so the selection list does not open.
    bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
      FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
      List<QFilter> qFilters1 = new ArrayList<>(1);
      boolean isShow = UserShowFormUtil.setUserFormShowParameter(parameter, qFilters1 , this.getView());
      if(!isShow){
        beforeF7SelectEvent.setCancel(true);
      }
    });

    // The static picker filters are applied only when the list is non-null and non-empty, so
    // otherwise the picker keeps its default filtering.
    List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(getView(), null);
    if (null != qFilters && !qFilters.isEmpty()) {
      bosUserF7.setQFilters(qFilters);
    }
  }


  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control ctl = (Control) evt.getSource();
    if (CONFIRMBTN.equals(ctl.getKey())) {
      transferTask();
    }
  }

  /**
   * 转交待办任务
   *
   */
  private void transferTask() {

    DynamicObject transferTo = (DynamicObject) getModel().getValue(TRANSFERTO);
    // With no user chosen, a tip is shown and the form stays open, with nothing transferred or
    // returned.
    if (transferTo == null) {
      getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4eba\u5458\u3002", "WorkflowTransferTohandleTaskPlugin_1", "bos-wf-formplugin", new Object[0]));
      return;
    }
    // Sets the tohandle/transfer local-variable flags before either transfer service is called.
    LocalVariables.putLocalVariables(true, new String[]{"tohandle", "transfer"});

    ILocaleString suggestion = (ILocaleString) getModel().getValue(SUGGESTION);
    Boolean subscribe = (Boolean) getModel().getValue(SUBSCRIBE);
    String ownerId = RequestContext.get().getUserId();
    Long transferId = (Long) transferTo.getPkValue();
    String name = transferTo.getString("name");

    // The opener must put a List<Long> under "taskIds"; the cast is unchecked, so wrong element
    // types surface only later.
    @SuppressWarnings("unchecked")
    List<Long> taskIds = (List<Long>) getView().getFormShowParameter().getCustomParam("taskIds");
    // The current user's id, a numeric string, becomes the operator for both the workflow and
    // business batches.
    Long ownerIdLong = Long.valueOf(ownerId);
    this.logger.debug("WorkflowTransferTohandleTaskPlugin.transferTask_ownerIdStr:" + ownerId);
    this.logger.debug("WorkflowTransferTohandleTaskPlugin.transferTask_ownerIdLong:" + ownerIdLong);
    this.logger.debug("WorkflowTransferTohandleTaskPlugin.transferTask_transferId:" + transferId);
    Map<String, String> returnData = new HashMap<>();

    // If no tasks load, the method returns early: no data goes to the parent, the form stays open
    // and no log is written.
    List<TaskInfo> tasks = getTaskService().getTasksByIdsBatchCmd(taskIds, null);
    if(WfUtils.isEmptyForCollection(tasks)) {
      return ;
    }

    // Tasks are split by isBizTask; the map returned by tasksTransfer for the non-business ones
    // seeds returnData, e.g. 5 tasks with 3 non-business gives a map for those 3.
    List<TaskInfo> wfTasks = tasks.stream().filter(taskInfo -> !taskInfo.isBizTask()).collect(Collectors.toList());
    if(WfUtils.isNotEmptyForCollection(wfTasks)) {
      List<Long> wfTaskIds = wfTasks.stream().map(task -> task.getId()).collect(Collectors.toList());
      returnData.putAll(getTaskService().tasksTransfer(wfTaskIds, transferId, suggestion, subscribe, ownerIdLong));
    }

    // The business path runs only when some task was left out of wfTasks, e.g. 5 tasks versus 3
    // gives 2 business tasks.
    if(tasks.size() > wfTasks.size()) {
      List<TaskInfo> bizTasks = tasks.stream().filter(taskInfo -> taskInfo.isBizTask()).collect(Collectors.toList());
      if(WfUtils.isNotEmptyForCollection(bizTasks)) {
        List<Long> bizTaskIds = bizTasks.stream().map(bizTask -> bizTask.getId()).collect(Collectors.toList());
        TransferOperationParam transferOperationParam = new TransferOperationParam();
        transferOperationParam.setTaskIds(bizTaskIds);
        transferOperationParam.setOperaterId(ownerIdLong);
        transferOperationParam.setTransfererId(transferId);
        transferOperationParam.setTransferOpinion(suggestion);
        transferOperationParam.setTransferSubscribe(subscribe);
        // The business batch gets the same target user, operator, opinion and subscribe flag as
        // the workflow batch.
        MessageCenterServiceImpl impl = new MessageCenterServiceImpl();
        BatchOperateResult batchOperateResult = impl.transferBizTask(transferOperationParam);
        wrapResult(tasks, returnData, batchOperateResult);
      }
    }
    // The merged map goes back to the parent before the form closes; the log entry is built
    // afterwards from values already read.
    getView().returnDataToParent(returnData);
    getView().close();
    // Log text combines the configured transfer name, the operator's display text and the target
    // user's name; getFinalInfo then adds the task ids.
    StringBuilder addLogForDetailInfo = new StringBuilder(String.format(ResManager.loadKDString("\u6279\u91cf%s\uff1a\u7531", "WorkflowTransferTohandleTaskPlugin_2", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
    addLogForDetailInfo.append((Object) WfUtils.getUserText(ownerIdLong)).append(String.format(ResManager.loadKDString("%s\u7ed9", "WorkflowTransferTohandleTaskPlugin_3", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName())).append(name);
    String desc = WfUtils.getFinalInfo(ResManager.loadKDString("\u4efb\u52a1\u7f16\u7801", "WorkflowTransferTohandleTaskPlugin_5", "bos-wf-formplugin", new Object[0]), taskIds, addLogForDetailInfo.toString());
    WfUtils.addOpLog("wf_transfertohandletask", "taskTransfer", new MultiLangEnumBridge("\u5f85\u529e\u4efb\u52a1\u8f6c\u4ea4", "WorkflowTransferTohandleTaskPlugin_6",
        "bos-wf-formplugin"), null, new Object[]{desc});
  }

  /**
   * Folds a business-task batch result into data, whose string values sit under successCount,
   * failCount, title, details and failList. Messages of results with status "failed" are joined by
   * CRLF for details and by "#" for failList.
   */
  private void wrapResult(List<TaskInfo> tasks, Map<String, String> data, BatchOperateResult batchOperateResult) {

    int failedCount = batchOperateResult.getFailedCount();

    int sucessCount = batchOperateResult.getSucessCount();
    String validateMsg = batchOperateResult.getValidateMsg();
    List<String> failList = new ArrayList<>();
    List<OperateResult> operateResults = batchOperateResult.getOperateResults();
    operateResults.stream().forEach(ores -> {
      if ("failed".equals(ores.getOperateStatus())) {
        failList.add(ores.getOperateMsg());
      }
    });

    String details = Joiner.on("\r\n").join(failList);

    String failInfo = Joiner.on("#").join(failList);

    // successCount, failCount, title, details, failList
    if (data.isEmpty()) {
      String failTag = ResManager.loadKDString("\u5931\u8d25\u539f\u56e0:\r\n", "TasksTransferCmd_2", "bos-wf-engine", new Object[0]);
      data.put("successCount", sucessCount + "");
      data.put("failCount", failedCount + "");
      data.put("title", validateMsg);
      data.put("details", WfUtils.isNotEmpty(details) ? failTag + details : details);
      data.put("failList", failInfo);
    } else {
      // Otherwise data must already hold numeric successCount and failCount strings; they are
      // summed, e.g. "3" plus 1 gives "4". The title is rebuilt from these sums and the total task
      // count.
      data.put("successCount", Integer.parseInt((String) data.get("successCount")) + sucessCount + "");
      data.put("failCount", Integer.parseInt((String) data.get("failCount")) + failedCount + "");
      data.put("title", String.format(ResManager.loadKDString("\u5171\u201c%1$s\u201d%2$s\u6761\u4efb\u52a1\uff0c\u6210\u529f%3$s\u6761\uff0c\u5931\u8d25%4$s\u6761\u3002", "TasksTransferCmd_1", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getTransferName(), tasks.size(), data.get("successCount"), data.get("failCount")));

      String detailOriginal = data.get("details");
      String failListOriginal = data.get("failList");
      // Earlier details and failList are extended with the same separators, and the separator is
      // left out when the earlier value is empty.
      data.put("details", WfUtils.isEmpty(detailOriginal) ? details : detailOriginal + "\r\n" + details);
      data.put("failList", WfUtils.isEmpty(failListOriginal) ? failInfo : failListOriginal + "#" + failInfo);
    }
    // handleName is set whenever a business batch was merged, whichever branch ran.
    data.put("handleName", WfConfigurationUtil.getTransferName());
  }

}
