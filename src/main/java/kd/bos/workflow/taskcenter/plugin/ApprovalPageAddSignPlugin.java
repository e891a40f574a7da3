/*
 * Adds the add-sign action to the approval page and handles its results. beforeBindData shows or
 * hides the add-sign button from page-cache flags and delegation or suspension state. A click
 * validates the task, then passes through the delegation-recall confirmation helper to open the
 * modal add-sign form; confirmCallBack opens it after the recall dialog is confirmed.
 * closedCallBack reads the form's result map: a new add-sign refreshes the parent and closes this
 * view, a modified one re-applies the chosen decision, and a clear result resets related cache
 * entries. All state is shared through the page cache, chiefly taskid and processInstanceId.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 审批页面加签插件，增加审批页面加签操作
 */
public class ApprovalPageAddSignPlugin extends AbstractWorkflowPlugin {

	/** 面板-工具栏 **/
	private static final String TOOLBARAP = "toolbarap";
    
    /**
     * 挂起状态
     */
    private static final String SUSPENSIONSTATE = "SUSPENSIONSTATE";
    
    /**
     * 加签清理回调标识
     */
    private static final String ADDSIGNCLEARCALLBACK = "addSignClearCallBack";

	@Override
	public void registerListener(EventObject e) {
		// Listens on the whole toolbar; itemClick filters for the add-sign item.
		addItemClickListeners(new String[] { TOOLBARAP });
	}

	@Override
    public void beforeBindData(EventObject e){
	    // Boolean.valueOf of a missing cache entry yields false, so absent flags hide nothing
	    // here.
	    Boolean onlyView = Boolean.valueOf(this.getPageCache().get("onlyView"));
        // View-only pages, suspended tasks and delegated tasks under the trust-handle setting
        // never show add-sign.
        if(onlyView || isManualSuspend() || (isDelegateTask() && WfConfigurationUtil.isTrustHandle())){
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnaddsign"});
        }else{
            Boolean isAllowAddSign = Boolean.valueOf(this.getPageCache().get("allowaddsign"));
            Boolean isTaskCoordinate =  Boolean.valueOf(this.getPageCache().get("is_taskcoordinate"));
            //是否显示加签功能
            if(isAllowAddSign && !isTaskCoordinate){
                this.getView().setVisible(Boolean.TRUE, new String[]{"btnaddsign"});
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnaddsign"});
            }
        }
    }
	
	/**
	 * 是否是委托任务
	 * @return
	 */
	protected boolean isDelegateTask(){
	    // A cached "isDelegateTask" value wins; when absent, the task and current user are
	    // queried, and without a task id the result is false.
	    boolean isDelegateTask = false;
	    String delegateValue = this.getPageCache().get("isDelegateTask");
	    if(WfUtils.isEmpty(delegateValue)){
	        String taskId = this.getPageCache().get("taskid");
	        if(!WfUtils.isEmpty(taskId)){
	           isDelegateTask = TaskDelegateUtil.isDelegateTask(Long.valueOf(taskId), Long.valueOf(RequestContext.get().getUserId()));
	        }
        }else{
            isDelegateTask = Boolean.parseBoolean(delegateValue);
        }
	    return isDelegateTask;
	}
	
	/**
     * 判断是否挂起
     * @return
     */
    protected boolean isManualSuspend(){
        boolean isManualSuspend = false;
        // A missing state counts as not suspended; any other code than the active one counts as
        // suspended.
        String suspensionState = this.getPageCache().get(SUSPENSIONSTATE);
        if(WfUtils.isNotEmpty(suspensionState)){
            if(!ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)){
                isManualSuspend = true;
            }
        }
        return isManualSuspend;
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		String id = evt.getItemKey();
		// 加签
		if ("btnaddsign".equals(id)) {
            //加签校验：待办状态是否合法、是否挂起
            String result = this.validate();
            // The first non-empty validation message is shown as a tip and stops the action.
            if(WfUtils.isNotEmpty(result)){
                this.getView().showTipNotification(result);
                return;
            }
            result = this.validateIsParticipant();
            if(WfUtils.isNotEmpty(result)){
                this.getView().showTipNotification(result);
                return;
            }
            //撤回委托确认后打开加签页面
            ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.valueOf((this.getPageCache().get("taskid"))), ()-> showAddSignPage(), this.getView(),"addsignDeleTaskRecall");
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	    MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes or OK (the recall confirm is OKCancel) opens the page; any other result does nothing.
        if((MessageBoxResult.Yes.equals(callBackResult) || MessageBoxResult.OK.equals(callBackResult)) && "addsignDeleTaskRecall".equals(callBackId)){
           this.showAddSignPage();
        }
    }
	
	/**
	 * 加签等可编辑的操作的校验
	 * @return
	 */
	private String validate(){
        // Checks run in order: task id present, current user is a participant, task not suspended;
        // null means all passed.
        String taskId = this.getPageCache().get("taskid");
        if(WfUtils.isEmpty(taskId)){
            return ResManager.loadKDString("taskID不能为空，不能进行操作。", "ApprovalPageAddSignPlugin_0", "bos-wf-formplugin", new Object[0]);
        }
        boolean isParticipant = CoordinateRecordUtil.isParticipant(Long.valueOf(this.getPageCache().get("taskid")), RequestContext.get().getUserId(), "participant");
		if (!isParticipant) {
        	return WFMultiLangConstants.getIsNotTaskParticipant();
		}
        //校验当前任务是否为挂起状态
        if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
            return ResManager.loadKDString("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。", "ApprovalPageAddSignPlugin_2", "bos-wf-formplugin", new Object[0]);
        }
        return null;
	}
	
	private String validateIsParticipant(){
		// Long.valueOf requires a numeric taskid in the page cache.
		boolean isParticipant = CoordinateRecordUtil.isParticipant(Long.valueOf(this.getPageCache().get("taskid")), RequestContext.get().getUserId(), "participant");
		if (!isParticipant) {
        	return WFMultiLangConstants.getIsNotTaskParticipant();
		}
		return null;
	}
	
	/**
	 * 打开加签页面
	 */
	private void showAddSignPage() {
	    // The modal form receives taskid and processInstanceId from the cache, and its close
	    // returns through "showAddSignPageCallBack".
	    FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_addsignpage");
        parameter.setCustomParam("taskid",this.getPageCache().get("taskid"));
        parameter.setCustomParam("processInstanceId",this.getPageCache().get("processInstanceId"));
        parameter.setCloseCallBack(new CloseCallBack(this, "showAddSignPageCallBack"));
        this.showForm(parameter);
	}

	/**
     * 为缓存中记录的附加按钮注册点击监听
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (null == e) {
            return;
        }
        String key = e.getKey();
        // "addControlKeys" holds comma-separated keys; contains is a substring test, so with
        // "btna,btnb" a key "btn" counts as present, and any absent key re-registers listeners for
        // every listed key.
        String btnkeys = this.getPageCache().get("addControlKeys");
        if(null != btnkeys && !btnkeys.contains(key)){
            this.addItemClickListeners(btnkeys.split(","));
            return;
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if ("showAddSignPageCallBack".equals(e.getActionId())) {
            if(returnData == null){
                return;
            }
            // The add-sign form is expected to return a map of strings.
            Map<String, Object> result = (Map<String, Object>) returnData;
            // A missing "addsigntype" becomes 0, "1" means a new add-sign, "2" a modified one, as
            // the existing comment notes.
            String addSignSuccess = (String) result.get("addsignsucces");
            //记录加签的类型，1:新增加签，2:修改加签
            int addSignType = result.get("addsigntype") != null ? Integer.parseInt((String)result.get("addsigntype")) : 0;
            // 新增加签成功刷新页面
            if("addsignsucces".equals(addSignSuccess) && addSignType == 1){
                // 加签成功刷新单据页面
                if (this.getView().getParentView() != null) {
                    // Notification and form action go to the parent only when one exists.
                    this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
                    this.getView().sendFormAction(this.getView().getParentView());
                  }
                  // The model is marked unchanged before the close attempt.
                  this.getModel().setDataChanged(false);
                  // 调用关闭api进行识别，是否能成功关闭
                 boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(true, this.getView());
                 // If the close helper succeeds, nothing else is done; otherwise "approvalScene"
                 // is cached and the view is closed directly.
                 if(success){
                     return;
                 }else{   
                     this.getPageCache().put("approvalScene", "true");   
                     this.getView().close();
                 }
		    }else if("addsignsucces".equals(addSignSuccess) && addSignType == 2){
		        //修改可编辑状态前，保存当前选择的处理结果
		        String selectValue = (String)getModel().getValue("combo_decision");
		        // The placeholder value "choosedesicionresult" is not re-applied; a real decision
		        // first sets the cache flags for the next-node display.
		        if(WfUtils.isNotEmpty(selectValue) && !"choosedesicionresult".equals(selectValue)){
		            this.getPageCache().put("auditCacheUnUsable", "false");
		            this.getPageCache().put("addsign", "addsign");
		            this.getPageCache().put("ApprovalPagePluginNew::NEXTNODE_SHOW_STATUS", "true");
		            //处理数据丢失问题
                    this.getModel().setValue("combo_decision",null);
                    // Setting null and then the same value makes the model record a change instead
                    // of a same-value set.
                    this.getModel().setValue("combo_decision",selectValue);
		        }
		       //隐藏直接撤回按钮
		       this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
            }else if (ADDSIGNCLEARCALLBACK.equals(result.get(ADDSIGNCLEARCALLBACK))) {
            	// 处理数据丢失问题
                String selectValue = (String) getModel().getValue("combo_decision");
                if (WfUtils.isNotEmpty(selectValue) && !"choosedesicionresult".equals(selectValue)) {
                    this.getModel().setValue("combo_decision", null);
                    this.getModel().setValue("combo_decision", selectValue);
                }
            	// The decision participant cache is cleared and the recall-modify button is
            	// hidden, as after a modified add-sign.
            	this.getPageCache().remove("decisionparticipant");
			    this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
            	this.getPageCache().remove("decisionparticipant");
            }
        }
    }
}
