/*
 * Drives the approval page for a workflow task. On new data it resolves the task from the custom
 * parameters, then either reports a missing task, redirects to another approval page, or builds
 * the page from the embedded business form, the task-deal tab, the approval record and an optional
 * feedback tab. The layout alternates between a floating menu and a side flex panel: configuration
 * chooses one at load, menu clicks open the panel and the shrink button returns to the menu. Most
 * work is delegated to the ApprovalPagePluginNew base, and the page cache supplies tasktype and
 * taskid and receives isClose.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
* @描述: 审批页面插件
*/
public class ApprovalBillPlugin extends ApprovalPagePluginNew implements RowClickEventListener {
	//FloatMenu的标识
    private static final String SHRINK = "shrink";
    /**
     * Keys of the floating menu and its items; itemClick maps each item to a page of the tabap tab
     * control.
     */
    private static final String FLOATMENU = "floatmenu";
    private static final String FLOATMENUITEM_TASKDEAL = "floatmenuitem_taskdeal";
    private static final String FLOATMENUITEM_APPRECORD = "floatmenuitem_apprecord";
    private static final String FLOATMENUITEM_FEEDBACK = "floatmenuitem_feedback";
    //审批侧边栏FlexPanel容器
    private static final String FLEXPANELAP_DEAL = "flexpanelap";

    @Override
    public void initialize() {
        this.addItemClickListeners(FLOATMENU);
        this.addClickListeners(new String[]{SHRINK, "btntransfer", "imageap_showtransferpage", "btnsubmit_transfer",
        "btn_feedbackrecall","btnsubmit_feedback"});
        // The progress bar may be absent from the layout, so the listener is added only when the
        // control exists.
        ProgressBar progressBar = (ProgressBar)this.getControl("progressbarap");
		if (null != progressBar) 
		{
			progressBar.addProgressListener(this);
		}
    }
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
    	super.setPreOpenForm(e, true);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
    	try {
    		ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object type = customParams.get("type");
            // The type parameter is normalized only when present; an absent type stays absent
            // until it is overwritten further down.
            if(null != type) {
            	customParams.put("type", ApprovalPluginUtil.getTypeFromParams(customParams));
            }
            //根据参数获取任务信息
        	TaskHandleContext context = super.getTaskInfoByParams(customParams);
        	if(!context.getTaskExist())
        	{//任务不存在
        		if("taskNotExistReason_notExist".equals(context.getTaskNotExistReason()))
        		{//代表已办，这时候需要获取已办记录的readtime和doreadtime，并回调消息
        			ApprovalPluginUtil.callRecordReadTime(context, customParams);
        		}
        		// Whatever the reason, the user gets a message whose confirm callback,
        		// callBack_withdraw, hides the floating menu, and the rest of the page is not
        		// built.
        		String info=super.getTaskNotExistInfo(context.getTaskNotExistReason());
        		this.getView().showMessage(info,
 	                   MessageTypes.Default,new ConfirmCallBackListener("callBack_withdraw"));
        		return;
        	}
            //判断是否需要跳转到对应的审批页面
   		    boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(), ISPCSHOWVALUE, this.getView());
            if(jumpToRightPageForApproval) {
            	//需要跳转页面则不继续执行后面代码
            	return;
            }
            // With the record sidebar enabled, the side flex panel is shown and the floating menu
            // hidden; otherwise the reverse.
            boolean showRecordSidebar = WfConfigurationUtil.isShowRecordSidebar();
            if(showRecordSidebar) {
            	this.setVisibleForPanelAndMenu(false,true);
            }else {
            	this.setVisibleForPanelAndMenu(true,false);
            }
            // From here on, the type parameter holds the tasktype value from the page cache rather
            // than the value normalized earlier.
            customParams.put("type", this.getPageCache().get("tasktype"));
            //获取当前人工节点的操作、指派、委派等配置情况
            UserTask elements = (UserTask) this.getAuditTaskElements();
            //显示业务流表单
            super.showBillInfoForUserTask(ApprovalPluginUtil.getTypeFromParams(customParams), 
            		new CloseCallBack(this,"approvalbillcallback"),Boolean.TRUE,context, "flexpanel_yyym");
            //根据是否仅查看控制表单状态
            super.viewStateControl(context.getOnlyView());
			// Read-only tasks hide the task-deal menu item and skip the task-deal tab entirely.
			boolean isViewState = context.getOnlyView();
            //查看状态下隐藏任务处理菜单
			if (isViewState) 
			{
				this.getView().setVisible(Boolean.FALSE, FLOATMENUITEM_TASKDEAL);
			} 
			else 
			{
				// 加载任务处理Tab
				this.loadTaskDealTab(elements, context);
				this.getView().setVisible(Boolean.FALSE,"tabap_taskcoordinate");
			}
			//显示审批记录
			super.showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, super.isHideYzj(), Boolean.FALSE);
            //加载抄送信息，是否显示由后台读取配置
            boolean isShowTabFeedback = WfConfigurationUtil.getShowTabFeedback();
            // One configuration flag drives both the feedback tab and its menu item, so they are
            // always shown or hidden together.
            this.getView().setVisible(isShowTabFeedback,"tabpageap_feedback");
            this.getView().setVisible(isShowTabFeedback, FLOATMENUITEM_FEEDBACK);
            if(isShowTabFeedback)
            {
                super.showFeedbackInfo();//动态加载抄送信息
            }
            //调用流程平台，返回doreadTime和readTime的信息
   		    ApprovalPluginUtil.callRecordReadTime(context, customParams);
  		    super.setExploreTabCaptain(context);
    	}catch(Exception e) {
    		// Any exception during page setup is handed to the base handler instead of propagating
    		// out of the event.
    		super.dealWithExceptionForInitial(e);
    	}
    }

    /**
     * The first flag controls the floating menu and the second the side flex panel; every caller
     * passes opposite values, so exactly one of the two is visible.
     */
    private void setVisibleForPanelAndMenu(boolean isShowFloatMenu,boolean isShowFlexpanel) {
        this.getView().setVisible(isShowFloatMenu, FLOATMENU);
        this.getView().setVisible(isShowFlexpanel, FLEXPANELAP_DEAL);
    }
    
    private void loadTaskDealTab(UserTask element, TaskHandleContext context)
    {
    	 //判断允许流程转办的情况
        boolean allowTransfer = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());
    	// For a delegated task, transfer stays allowed only when trust handling is off; e.g. a
    	// node allowing transfer on a delegated task with trust handling on gives false.
    	if(allowTransfer && context.getDelegate())
    	{//委托情况下，根据流程转办和信任委托控制情况处理
    		allowTransfer = (WfConfigurationUtil.isTrustHandle())?false:true;
    	}
    	// Without transfer, the task-deal section and its menu item are hidden. Otherwise the base
    	// fills cacheMap with button visibility settings and builds the panels, and the map is
    	// written to the page cache only if it is non-empty.
    	if(!allowTransfer)
		{//不显示任务处理信息
			super.showHideTaskDeal();
			this.getView().setVisible(Boolean.FALSE, FLOATMENUITEM_TASKDEAL);
		}
		else
		{
			Map<String,String> cacheMap = new HashMap<String,String>();
			super.setPageCacheForElementButtonVisible(element,cacheMap, context);
			super.setTaskDealPanelDetail();
			super.showTransferPanel();
			if(WfUtils.isNotEmptyForMap(cacheMap))
			{
				this.getPageCache().put(cacheMap);
			}
		}
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any menu click opens the side panel before the matching tab is activated.
        this.setVisibleForPanelAndMenu(false,true);
        Tab tab = this.getView().getControl("tabap");
        String id = evt.getItemKey();
        switch (id) {
        case FLOATMENUITEM_TASKDEAL:
        	tab.activeTab("tabap_taskdeal");//设置为选中
			break;
        case FLOATMENUITEM_APPRECORD:
         	tab.activeTab("tabpageap_approvalrecord");//设置为选中
         	break;
        case FLOATMENUITEM_FEEDBACK:
        	// The feedback tab is activated only while the configuration still enables it.
        	if(WfConfigurationUtil.getShowTabFeedback())
        	{
        		tab.activeTab("tabpageap_feedback");//设置为选中
        	}
        default:
            break;
        }
    }

    
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
        case SHRINK:
        	// Shrink collapses the side panel back to the floating menu.
        	this.setVisibleForPanelAndMenu(true,false);
            break;
        case "imageap_showtransferpage":
        	super.showTransferPage();
            break;
        case "btnsubmit_transfer":
        	//任务流转前提醒
        	ApprovalPluginUtil.showRecallDelegateConfirmPage(Long.parseLong(this.getPageCache().get("taskid")), 
            	() -> super.showSubmitTransferFunc(), 
            	this.getView(),"usertaskTranDeleTaskRecall");
        	break;
        case "btn_feedbackrecall":
        	super.showFeedbackRecallFunc();//显示抄送撤回页面
           break;
        case "btnsubmit_feedback":
        	super.showSubmitFeedbackFunc();//提交抄送信息
           	break;
        default:
            break;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) 
        {
            case "approvalbillcallback":
            	// When the embedded business form closes, isClose is set in this page's cache
            	// before the base closing page is shown.
            	this.getPageCache().put("isClose","true");
            	super.showClosePage(null);
            	break;
            default:
                break;
        }
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Confirming the task-not-exist message hides the floating menu, leaving no entry point to
		// task actions.
		if ("callBack_withdraw".equals(messageBoxClosedEvent.getCallBackId())) {
			this.getView().setVisible(Boolean.FALSE, FLOATMENU);
		}	
	}
	
}
