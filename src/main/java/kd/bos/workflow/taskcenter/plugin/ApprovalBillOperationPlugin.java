/*
 * Runs inside a business form opened from an approval page and ties the form's operations to the
 * workflow task that opened it. The parent approval page is found through the parentPageId custom
 * parameter. Its page cache is the shared state: the isClose and approvalScene flags written here
 * are read back by that page. beforeDoOperation blocks an operation configured on the current
 * user-task node while the task is manually suspended. After such an operation succeeds,
 * afterDoOperation completes the task against the first successful bill id and closes this form,
 * except after save-and-new or submit-and-new; beforeClosed marks the parent as closed if nothing
 * else has.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;

/**
 * 审批页面操作插件
 */
public class ApprovalBillOperationPlugin extends AbstractWorkflowPlugin{
	
	public static final String PLUGIN_NAME="kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPlugin";
	
	/**
	 * Custom-parameter keys read from this form's show parameter; the two process ids and the node
	 * key together locate the BPMN node whose operations are checked.
	 */
	public static final String PROCESSDEFINITIONID = "processDefinitionId";
	
	public static final String PROCESSINSTANCEID="processInstanceId";
	public static final String TASKDEFINITIONKEY="taskDefinitionKey";
	public static final String TYPE="type";
	public static final String PARENTPAGEID="parentPageId";
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only successful operations are acted on; a null event or a null result is ignored.
		if(afterDoOperationEventArgs != null && afterDoOperationEventArgs.getOperationResult() != null 
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			IFormView parentView=null;
			// The parent approval page is reached through its page id; without that id, or if the
			// view is not found, nothing is synchronized.
			String parentPageId=(String) this.getView().getFormShowParameter().getCustomParam(PARENTPAGEID);	
			if(WfUtils.isNotEmpty(parentPageId)) {
				parentView=this.getView().getViewNoPlugin(parentPageId);
			}
			if(null==parentView) {return ;}
			String operateKey=afterDoOperationEventArgs.getOperateKey();
			IPageCache parentPageCache = parentView.getPageCache();
			// A close operation flags the parent as closed before the node-operation check, so the
			// flag is recorded even when close is not a node operation.
			if("close".equals(operateKey)) {
				parentPageCache.put("isClose", "true");
			}
			//获取审批节点上配置的操作  
			String operations=this.getOperationsFromBPMNModel();
			// The node's operations arrive as a comma-separated key list matched exactly without
			// trimming; e.g. "submit,audit" with operateKey audit matches, while an empty list
			// matches nothing.
			if(!WfUtils.isEmpty(operations) && Arrays.asList(operations.split(",")).contains(operateKey)) {
				// The task id comes from the parent's tId parameter first, then from taskId as a
				// Long or a String; any other type leaves it empty and no task is completed.
				String taskId=(String) parentView.getFormShowParameter().getCustomParam("tId");
				if(WfUtils.isEmpty(taskId)) {
					Object taskIdParam=parentView.getFormShowParameter().getCustomParam("taskId");
					if(taskIdParam instanceof Long) {
						taskId=((Long)taskIdParam).longValue()+"";
					}else if(taskIdParam instanceof String) {
						taskId=(String) taskIdParam;
					}
				}
				if(WfUtils.isNotEmpty(taskId)) {
					String bkId="";
					List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
					//获取当前处理的单据ID
					if(null!=successPkIds  && !successPkIds.isEmpty()) {
						// Only the first successful primary key becomes the business key, so a
						// batch operation completes the task against one bill.
						bkId=String.valueOf(successPkIds.get(0));
					}
					//完成任务
			        this.getTaskService().completeUserTaskById(Long.valueOf(taskId), bkId);
				}
				String isClose=parentPageCache.get("isClose");
				// Written only when no close state exists yet, so an isClose of true set by a
				// close operation is kept.
				if(WfUtils.isEmpty(isClose)) {
					parentPageCache.put("isClose", "false");
					parentPageCache.put("approvalScene", "true");
		        }
				this.getView().getActionResult();
				Object source = afterDoOperationEventArgs.getSource();
				// Save-and-new and submit-and-new keep this form open for the next bill, so the
				// parent's close flag is removed and the approval scene reset instead of closing.
				if (source instanceof SubmitAndNew || source instanceof SaveAndNew) {
			        parentPageCache.remove("isClose");
			        parentPageCache.put("approvalScene","false");
			        return;
			    }
				this.getView().close();
			}else {
				// An operation not configured on the node leaves the task untouched and takes the
				// parent out of the approval scene.
				parentPageCache.put("approvalScene","false");
			}	
		}
	}

	/**
     * <pre>
     * 方法描述：查询节点上的输出操作
     * </pre>
     */
	private String getOperationsFromBPMNModel() {
		// Loads the BPMN model from the process definition and instance ids and looks up the node
		// by its task definition key; a missing node yields an empty string, which both callers
		// treat as no configured operations.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long processDefinitionId = (Long) formShowParameter.getCustomParam(PROCESSDEFINITIONID);
		Long processInstanceId = (Long) formShowParameter.getCustomParam(PROCESSINSTANCEID);
	    String taskdefinitionkey = (String) formShowParameter.getCustomParam(TASKDEFINITIONKEY);	
		//1.获取bpmnModel
        BpmnModel bpmnModel = super.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
        //2.获取节点的操作类型
        UserTask element=(UserTask) bpmnModel.getFlowElement(taskdefinitionkey);	
        return null==element?"":element.getOperationStr();	
	}
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object type = formShowParameter.getCustomParam("type");
		//申请场景下撤销提交时，重新设置表单状态
		if (args.getSource() instanceof UnSubmit) {
			// In the apply scene (type toApply), an unsubmit resets the status value on the show
			// parameter to 1.
			if("toApply".equals(type)) {
				formShowParameter.setStatusValue(1);
			}
		}
		String operations=this.getOperationsFromBPMNModel();
		String operationKey=((FormOperate)args.getSource()).getOperateKey();
		if(WfUtils.isNotEmpty(operations) && Arrays.asList(operations.split(",")).contains(operationKey)) {
	        //任务被手工挂起且未解除时不允许提交
	        Long processInstanceId = (Long) formShowParameter.getCustomParam(PROCESSINSTANCEID);
	        String  taskdefinitionkey = (String) formShowParameter.getCustomParam(TASKDEFINITIONKEY);
	        // Counts duration records for this instance and node that are of the manual-suspend
	        // type and have no undo-suspend time, meaning the suspension is still in force.
	        QFilter filterProcInstId = new QFilter("processinstanceid", "=", processInstanceId);
	        QFilter filterActivityId = new QFilter("activityid", "=", taskdefinitionkey);
	        QFilter filterSuspendType = new QFilter("type", "=",SuspendType.MANUALSUSPEND.getCode());
	        QFilter filterTime = new QFilter("undosuspendtime", "is null", null);
	        QFilter[] filters = { filterProcInstId, filterActivityId, filterSuspendType, filterTime };
	        Long durations = this.getRepositoryService().getEntityCountByFilter("wf_durationdetail", filters);
	        // Any such open record cancels the operation with an error, so afterDoOperation never
	        // sees it succeed and the task is not completed.
	        if (durations > 0) {
	        	this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "ApprovalBillOperationPlugin_0", "bos-wf-formplugin"));
	        	args.setCancel(true);
	        }
		}
	}
	
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String parentPageId=(String) this.getView().getFormShowParameter().getCustomParam(PARENTPAGEID);
		if(WfUtils.isNotEmpty(parentPageId)) {
			IFormView parentView=this.getView().getViewNoPlugin(parentPageId);
			if(null!=parentView) {
				IPageCache parentPageCache = parentView.getPageCache();
				if(null!=parentPageCache) {
					// Closing marks the parent closed and outside the approval scene only when no
					// operation set isClose; a value already written by afterDoOperation is left
					// as it is.
					String isClose=parentPageCache.get("isClose");
					if(WfUtils.isEmpty(isClose)) {
						parentPageCache.put("approvalScene","false");
						parentPageCache.put("isClose", "true");
					}
				}
			}
		}
	}
	

}
