/*
 * Runs the list of failed workflow jobs and lets a user delete or handle the selected rows. A
 * toolbar click on delete checks the permission and then asks for confirmation. A click on handle
 * checks its own permission and calls the runtime service right away. The confirmation callback
 * checks the delete permission again before anything is removed. Both actions turn the current
 * selection into Long job ids, then reload the grid and clear the selection.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.service.archive.ArchiveFormService;

public class WorkflowFailedJobListPlugin extends AbstractWorkflowListPlugin {

  /**
   * These toolbar item keys are matched in itemClick and are also passed as the operation key in
   * audit log entries.
   */
  private final static String BTN_DELETE = "btndelete";
  private final static String BTN_HANDLE = "btnhandle";
  /**
   * This callback id ties the delete confirmation dialog to the branch in confirmCallBack that
   * performs the deletion.
   */
  private final static String CALLBACKID_DELETE = "delete";

  @Override
  public void itemClick(ItemClickEvent evt) {
      String key = evt.getItemKey();
      switch (key) {
          case BTN_DELETE:
              showConfirmDelete();
              break;
          case BTN_HANDLE:
              handleFailedJob();
              break;
          // Keys this class does not handle go to the parent, so inherited toolbar items keep
          // working.
          default:
              super.itemClick(evt);
      }
  }

  @Override
  public void listRowClick(ListRowClickEvent evt) {
      // This runs on every row click, so both buttons follow whether the view currently reads the
      // archive database. They are disabled while it does.
      final boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(this.getView());
      if (isArchiveDB){
          getView().setEnable(Boolean.FALSE, BTN_DELETE, BTN_HANDLE);
      }else {
          getView().setEnable(Boolean.TRUE, BTN_DELETE, BTN_HANDLE);
      }
  }

  private void showConfirmDelete(){
      String appId = ProcessInstancePluginUtil.getPermissionAppId(this.getView());
      String formId = "wf_failedjob";
      String itemId = "4715e1f1000000ac";
      // The permission check comes before the selection check and the dialog, so a user without
      // delete rights never sees the prompt. A denial shows a tip, writes an audit entry and
      // stops.
      if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, formId, itemId)) {
          this.getView().showTipNotification(ResManager.loadKDString("您没有“异常待办任务”的“删除”权限。", "WorkflowFailedJobListPlugin_6",
                  "bos-wf-formplugin", new Object[0]));
          //审计日志记录
          WfUtils.addOpLogByAppId(appId,formId, BTN_DELETE,
                  new MultiLangEnumBridge("删除", "WorkflowFailedJobListPlugin_9", "bos-wf-formplugin"),
                  new MultiLangEnumBridge("您没有“异常待办任务”的“删除”权限。", "WorkflowFailedJobListPlugin_11", "bos-wf-formplugin"));
          return;
      }

      ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
      // A null or empty selection shows the not-selected tip, and no dialog opens.
      if(rows == null || rows.isEmpty()){
          StandardTips.view(getView()).notSelectRow();
          return;
      }
      // Nothing is deleted here; deletion happens only when the user answers Yes and
      // confirmCallBack receives this callback id.
      this.getView().showConfirm(
              ResManager.loadKDString("确认要删除所选记录吗？", "WorkflowFailedJobListPlugin_1", "bos-wf-formplugin", new Object[0]), MessageBoxOptions.YesNo,
              new ConfirmCallBackListener(CALLBACKID_DELETE));
  }

  private void handleFailedJob() {

      String appId = ProcessInstancePluginUtil.getPermissionAppId(this.getView());

      // 校验操作权限
      String formId = "wf_failedjob";
      // Handling is guarded by a different permission item from delete, so a user may hold one
      // right without the other.
      String itemId = "018JWO8RKN3U";
      if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, formId, itemId)) {
          this.getView().showTipNotification(ResManager.loadKDString("您没有“异常待办任务”的“处理”权限。", "WorkflowFailedJobListPlugin_7",
                  "bos-wf-formplugin", new Object[0]));
          //审计日志记录
          WfUtils.addOpLogByAppId(appId,formId, BTN_HANDLE,
                  new MultiLangEnumBridge("处理", "WorkflowFailedJobListPlugin_10", "bos-wf-formplugin"),
                  new MultiLangEnumBridge("越权访问:无“异常待办任务”的“处理”权限，请联系管理员", "WorkflowFailedJobListPlugin_12", "bos-wf-formplugin"));
          return;
      }

      ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
      if ((rows != null) && (!rows.isEmpty())) {
          List<Long> jobIds = new ArrayList<Long>();
          for (ListSelectedRow row : rows) {
              // The cast expects every selected row's primary key to be a Long.
              jobIds.add((Long)row.getPrimaryKeyValue());
          }
          HandleFailedJobResult ret = getRuntimeService().handleFailedJobs(jobIds);
          // Full success means the success count equals the number of submitted ids. For example,
          // 3 selected and 3 succeeded gives the success notice and an audit entry.
          if (ret.getSuccessed() == jobIds.size()) {
              this.getView().showSuccessNotification(ResManager.loadKDString("处理成功。", "WorkflowFailedJobListPlugin_3", "bos-wf-formplugin", new Object[0]));
              // 审计日志记录
              WfUtils.addOpLogByAppId(appId,formId, BTN_HANDLE,
                      new MultiLangEnumBridge("处理", "WorkflowFailedJobListPlugin_10", "bos-wf-formplugin"),
                      new MultiLangEnumBridge("处理成功。", "WorkflowFailedJobListPlugin_3", "bos-wf-formplugin"));
          } else {
              // With 3 selected, 2 succeeded and 1 failed, the batch message lists both outcomes.
              // If the counts differ but nothing is counted as failed, no message appears.
              if (ret.getFailed() > 0) {
                  String handleName =  ResManager.loadKDString("处理", "WorkflowFailedJobListPlugin_10", "bos-wf-formplugin", new Object[0]);
                  StandardTips.view(getView()).batchOptionMsg(handleName, ret.getSuccessMsgList(), ret.getFailMsgList());
              }
          }
          // The grid is refreshed in both branches, so handled jobs leave the list even after a
          // partial failure.
          this.refresh();
      } else {
          StandardTips.view(getView()).notSelectRow();
      }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent evt) {
      // Answers other than Yes are ignored for every callback id, including ids passed on to the
      // parent.
      if (MessageBoxResult.Yes.equals(evt.getResult())) {
          if(CALLBACKID_DELETE.equals(evt.getCallBackId())){
              String appId = ProcessInstancePluginUtil.getPermissionAppId(this.getView());

              // 校验操作权限
              String formId = "wf_failedjob";
              String itemId = "4715e1f1000000ac";
              // The delete permission is checked again when the user answers, so the deletion runs
              // only if the right is still held at that moment.
              if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, formId, itemId)) {
                  this.getView().showTipNotification(ResManager.loadKDString("您没有“异常待办任务”的“删除”权限。", "WorkflowFailedJobListPlugin_6",
                          "bos-wf-formplugin", new Object[0]));
                  //审计日志记录
                  WfUtils.addOpLogByAppId(appId,formId, BTN_DELETE,
                          new MultiLangEnumBridge("删除", "WorkflowFailedJobListPlugin_9", "bos-wf-formplugin"),
                          new MultiLangEnumBridge("您没有“异常待办任务”的“删除”权限。", "WorkflowFailedJobListPlugin_11", "bos-wf-formplugin"));
                  return;
              }

              deleteFailedJob();
          } else {
              super.confirmCallBack(evt);
          }
      }
  }

  private void deleteFailedJob(){

      // The selection is read again at confirmation time, so the ids are the rows selected when
      // the user answered Yes.
      ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
      List<Long> jobIds = new ArrayList<Long>();
      for (ListSelectedRow row : rows) {
          jobIds.add((Long)row.getPrimaryKeyValue());
      }
      getRuntimeService().deleteFailedJobs(jobIds, ProcessInstancePluginUtil.getPermissionAppId(this.getView()));
      // The success notice follows the service call without checking any result from it.
      this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WorkflowFailedJobListPlugin_8", "bos-wf-formplugin", new Object[0]));
      this.refresh();
  }

  /**
   * Reloads the billlistap grid and clears the selection, so ids of removed or handled jobs are
   * not carried into the next action.
   */
  private void refresh(){
      ((BillList)this.getControl("billlistap")).refresh();
      ((IListView)this.getView()).clearSelection();
  }
}
