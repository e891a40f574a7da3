/*
 * Static helpers behind the process-instance toolbar of workflow forms and lists. Each public
 * action checks one specific permission for the current user, validates the selected instance ids,
 * and then either calls the workflow engine through the service factory or opens another form or
 * list. getPermissionAppId and getPermissionEntity resolve the permission app and entity per view,
 * and the same pair is used to write operation logs. buttonAvailable derives toolbar enablement
 * from suspension state, dead-letter jobs and duration details. Forced termination spans several
 * calls that share the page cache key processInstanceIds: abandon stores the id, abandonConfirm
 * picks a plain confirm or the opinion form, openAdminOpinion adds sub-process ids, and
 * adminAbandonOpionCallback clears both keys before realAbandon calls the engine.
 */
package kd.bos.workflow.design.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.plugin.WorkflowViewFlowchartPlugin;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * Holds only static members and a private constructor, so callers use it through the class name
 * rather than as a plugin instance, despite its superclass.
 */
public class ProcessInstancePluginUtil extends WorkflowTCDataPlugin{

    /**
     * Custom parameter key, set to Boolean.TRUE when openErrorMSGList opens the dead-letter job
     * list.
     */
    public static final String HIDDEN_DEAD_LETTER_JOB_FILTER = "hiddenDeadLetterJobFilter";
    //按钮id
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";
    /**
     * Toolbar item keys passed to setEnable by buttonAvailable. The same keys name the operation
     * in op-log entries, and "suspend" and "feiqi" also serve as confirm callback ids.
     */
    private static final String BAR_SUSPEND = "suspend";
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
    private static final String BAR_FORCETERMINATE = "feiqi";
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";
    
    /**
     * Confirm callback id used by abandon when a selected instance sits on an SSCApprove activity,
     * separate from the plain termination confirm id.
     */
    private static final String CONFIRMABANDONFROMSHARED = "confirmAbandonFromShared";

    /**
     * Page cache keys that skipSuspend reads for a pending jump: the selected instance, the
     * destination node, the source node and the JSON-serialized reason map.
     */
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";
    private static final String REASON = "reason";
	private static final String BAR_SKIP = "skip";
	/**
	 * Page cache key whose value "true" makes skipSuspend close the current form and refresh its
	 * parent list after a successful jump.
	 */
	private static final String OPENBILL = "openbill";
	/**
	 * Field name and filter field on the dead-letter job entity, used by
	 * isSuspendParticipantAvailable.
	 */
	private static final String ERRORTYPE = "errortype";
	private static final String PROCESSINSTANCEID = "processinstanceid";
    private static Log log = LogFactory.getLog(ProcessInstancePluginUtil.class);
    
    private ProcessInstancePluginUtil(){
    }

    /**
     * 按钮是否可用
     * @param executionIds
     * @param pkidO
     * @param formView
     * @param size
     */
    @SuppressWarnings("unchecked")
    public static void buttonAvailable(List<Long> executionIds, Object pkidO, IFormView formView, int size) {
    	// A zero Long or an empty String primary key short-circuits the method: the listed buttons
    	// are simply enabled and no engine query runs.
    	if(pkidO instanceof Long){
    		long pkid = (long) pkidO;
	        if(pkid == 0){
		    	formView.setEnable(true,BAR_ERROR_MESSAGE);
		    	formView.setEnable(true,BAR_SUSPEND);
		    	formView.setEnable(true,BAR_REVOKE_SUSPEND);
		    	formView.setEnable(true,DYNAMIC_UPDATE_PROCINST);
		    	formView.setEnable(true,BAR_PROCESS_SALUTION);
				formView.setEnable(true,BAR_SKIP);
				formView.setEnable(true,BAR_FORCETERMINATE);
		    	return;
	        }
    	}else if(pkidO instanceof String){
    		String pkid = (String) pkidO;
    		if(pkid == null || "".equals(pkid)){
    			formView.setEnable(true,BAR_ERROR_MESSAGE);
    	    	formView.setEnable(true,BAR_SUSPEND);
    	    	formView.setEnable(true,BAR_REVOKE_SUSPEND);
    	    	formView.setEnable(true,DYNAMIC_UPDATE_PROCINST);
    	    	formView.setEnable(true,BAR_PROCESS_SALUTION);
    	    	return;
    		}
    	}
        // From here executionIds are treated as process instance ids, and size is the number of
        // selected rows, compared with how many of them the runtime reports as suspended.
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        RuntimeService runtimeService = wfService.getRuntimeService();
        RepositoryService repositoryService = wfService.getRepositoryService();
        boolean flag = true;

        // flag stays true only when every selected instance is suspended. For example, size 3 with
        // 2 suspended executions returned gives false, which disables both revoking the suspension
        // and setting participants.
        List<ExecutionEntity> es = runtimeService.getSuspendedExecutions(executionIds);
        if (size != es.size())
        {
            flag = false;
        }

        //如果已挂起的流程实例数量等于总的流程实例数量，那么启用撤销挂起按钮
        if (flag)
        {
            formView.setEnable(true,BAR_REVOKE_SUSPEND);
        }
        else
        {
            formView.setEnable(false,BAR_REVOKE_SUSPEND);
            //如果有未被挂起的流程实例，动态设置参与者入口要禁掉
            formView.setEnable(false,DYNAMIC_UPDATE_PROCINST);
        }
        //设置异常流程告警
        setErrorMsgBtn(repositoryService, executionIds, formView);
        //发起人动态设置挂起参与者入口按钮可用性
        if (flag) {
            // Only when all are suspended: participants may be set only if no wf_durationdetail
            // row shows an open manual suspension (undosuspendtime null) and the runtime counts no
            // SSC, auto or notify tasks for these instances. Either count above zero disables the
            // entry.
            QFilter qFilter1 = new QFilter("processinstanceid", "in", executionIds);
            QFilter qFilter2 = new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
            QFilter qFilter3 = new QFilter("undosuspendtime", "is null", null);
            Long durations = repositoryService.getEntityCountByFilter("wf_durationdetail", new QFilter[] {qFilter1, qFilter2, qFilter3});
            int SSCOrAutoOrNotifyTaskCount = runtimeService.getSSCOrAutoOrNotifyTaskCount(executionIds);
            if (SSCOrAutoOrNotifyTaskCount > 0 || durations > 0) {
                formView.setEnable(false,DYNAMIC_UPDATE_PROCINST);
            }else {
                formView.setEnable(true,DYNAMIC_UPDATE_PROCINST);
            }
        }
        // Single-row selection: details come from the wf_execution row first and fall back to the
        // historic instance when no such row is found.
        if(size == 1 && !executionIds.isEmpty())
        {
        	Long procDefId = null;
        	Long procInstId = null;
        	Long executionId = executionIds.get(0);
        	ExecutionEntity entity = repositoryService.findEntityById(executionId, "wf_execution");
        	if(entity != null)
        	{
        		procDefId = entity.getProcessDefinitionId();
        		procInstId = entity.getProcessInstanceId();
        		// The bill relation item is enabled only for the BizFlow process type; it is left
        		// untouched when no execution row exists.
        		formView.setEnable(ModelType.BizFlow.name().equals(entity.getProcessType()), "viewbillrelation");
        	}
        	if(procDefId == null)
        	{
        		HistoricProcessInstanceEntity processInstance = wfService.getHistoryService().getHistoricProcessInstance(executionId);
        		if(processInstance != null)
        		{
        			procDefId = processInstance.getProcessDefinitionId();
        			procInstId = processInstance.getProcessInstanceId();
        		}else
        		{
        			// Neither a running nor a historic instance exists for the id, so the toolbar
        			// item baritemap1 is hidden and both ids stay null.
        			formView.setVisible(false, "baritemap1");
        		}
        	}
        	// The dynamic configuration button is enabled only when the definition id differs from
        	// the hard-coded literal, an instance id was found and the instance is not an
        	// auto-test version. String.valueOf turns a null definition id into the text null,
        	// which never matches the literal.
        	if(!"886006942529487872".equals(String.valueOf(procDefId)) && !WfUtils.isEmpty(procInstId) && !ViewFlowchartUtil.isAutoTestVersion(procInstId))
            {
        		formView.setEnable(true, BAR_PROCESS_SALUTION);
            }  else
            {
                formView.setEnable(false, BAR_PROCESS_SALUTION);
            }
        } else
        {
        	// Multi-row selection disables the configuration button unless the form was opened
        	// with custom parameter source equal to taskmonitor, in which case its earlier state
        	// is kept.
        	String source = (String)formView.getFormShowParameter().getCustomParam("source");
        	
        	if (!"taskmonitor".equals(source)) {
        		formView.setEnable(false, BAR_PROCESS_SALUTION);
        	}
        }
        // Suspend is enabled only when the runtime reports that every selected instance allows it.
        if (runtimeService.isAllProcInstAllowSuspend(executionIds))
        {
            formView.setEnable(true,BAR_SUSPEND);
        }else
        {
            formView.setEnable(false,BAR_SUSPEND);
        }
        
        //现在只有后台可以解除挂起并跳转
        if(isAdministratorOperability(executionIds)) {
        	// These checks run last, so they override the states set above. Any instance suspended
        	// with error type suspendByUserId disables revoke, skip and force termination
        	// together.
        	formView.setEnable(false, new String[] {BAR_REVOKE_SUSPEND, BAR_SKIP, BAR_FORCETERMINATE});
        }
        
        //如果流程存在无需参与人的挂起的实例 则设置按钮不可用
        if(isSuspendParticipantAvailable(executionIds)) {
        	// Disabled when the number of nullParticipant dead-letter rows differs from the number
        	// of selected instances.
        	formView.setEnable(false, new String[] {DYNAMIC_UPDATE_PROCINST});
        }
    }

    /**
     * Enables the error-message button only when at least one dead-letter job of the engine's
     * dead-letter handler types exists for the given instances. The Long count is unboxed for the
     * comparison with zero.
     */
    private static void setErrorMsgBtn(RepositoryService repositoryService, List<Long> procInstIds, IFormView formView)
    {
        QFilter qFProcInstId = new QFilter("processInstanceId", "in", procInstIds);
        QFilter qTypes = new QFilter("jobHandlerType", "in", Arrays.asList(RuntimeUtil.getDeadLetterJobStr()));
        Long deadLetterJobs = repositoryService.getEntityCountByFilter("wf_deadletterjob", new QFilter[] {qFProcInstId, qTypes});
        if (deadLetterJobs == 0){
            formView.setEnable(false,BAR_ERROR_MESSAGE);
        }else{
            formView.setEnable(true,BAR_ERROR_MESSAGE);
        }
    }
    
    /**
     * Returns true when the count of wf_deadletterjob rows with error type nullParticipant differs
     * from the number of ids. For example, 3 ids with 2 such rows give true and 3 with 3 give
     * false; a null id list yields false. The comparison is by row count, so several rows for one
     * instance also change the result.
     */
    public static boolean isSuspendParticipantAvailable(List<Long> procInstIds) {
    	QFilter filter1 = new QFilter(PROCESSINSTANCEID, "in", procInstIds);
    	QFilter filter2 = new QFilter(ERRORTYPE, "=", "nullParticipant");
    	QFilter[] filters = new QFilter[] {filter1, filter2};
    	DynamicObjectCollection durationDetailCollection = QueryServiceHelper.query("wf_deadletterjob", 
    			ERRORTYPE,filters);
    	return durationDetailCollection != null && procInstIds != null && durationDetailCollection.size() != procInstIds.size();
    }

    /**
     * 异常流程消息
     * @param list
     * @param view
     */
    public static void openErrorMSGList(List<Long> list,IFormView view){
    	// The current user's id from the request context is parsed as a long and checked for a
    	// specific permission on the view's app and entity. A denied user only gets a tip, with no
    	// op-log entry.
    	boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view), 
    			getPermissionEntity(view), "47150e89000000ac");
        if (!hasSpecificPerm)
        {
            view.showTipNotification(ResManager.loadKDString("您没有“错误信息”的“查看”权限。", "ProcessInstancePluginUtil_1", "bos-wf-formplugin", new Object[0]));
        	return;
        }
        if(WfUtils.isNotEmptyForCollection(list)){
            // Opens the dead-letter job list in a new main tab.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("wf_deadletterjob");
            //设置上级Pageid，关闭表单控件的时候，需要指定刷新上级页面
            parameter.setParentPageId(view.getPageId());
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCaption(ResManager.loadKDString("挂起流程", "ProcessInstancePluginUtil_2", "bos-wf-formplugin", new Object[0]));
            Map<String, Object> customParams = new HashMap(2);
            customParams.put(HIDDEN_DEAD_LETTER_JOB_FILTER, Boolean.TRUE);
            parameter.setCustomParams(customParams);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qFilter = new QFilter("processinstanceid", "in", list);
            // The filter keeps only the selected instances and excludes rows whose error type is
            // rpa.
            qFilter.and(new QFilter("errortype","!=","rpa"));
            listFilterParameter.setFilter(qFilter);
            parameter.setListFilterParameter(listFilterParameter);
            view.showForm(parameter);
        }else{
        	// A null or empty selection only shows the no-row tip.
        	StandardTips.view(view).notSelectRow();
        }
    }
    
    /**
     * 查看流程动态配置方案
     * @param view
     * @param procInstId
     */
    public static void showProcessConfiguration(IFormView view,Long procInstId) {
    	// Unlike the other actions, the permission is checked against the fixed entity
    	// wf_processdefinition, while a denial is logged under the view's own app and entity.
    	String entityNumber = getPermissionEntity(view);
    
    	String appId = getPermissionAppId(view);
    	
    	boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, 
    			"wf_processdefinition", "/8M2NEU9PFQV");
		if (!hasSpecificPerm)
        {
            view.showErrorNotification(ResManager.loadKDString("您没有“流程管理”的“流程动态方案配置”权限。", "ProcessInstancePluginUtil_50", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(appId, entityNumber, "barprocesssalution", new MultiLangEnumBridge("查看流程配置", "WorkflowProcessInstancePlugin_57", "bos-wf-formplugin"),
							new MultiLangEnumBridge("越权访问:无“流程实例”的“查看流程配置”权限，请联系管理员", "ProcessInstancePluginUtil_41", "bos-wf-formplugin"));
			return;
        }
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        Long procDefId = null;
        Long schemeId = null;
        String currentActivityId = null;
        // A running execution supplies definition, scheme and current activity. The historic
        // fallback supplies only definition and scheme, so currentActivityId stays null there.
        ExecutionEntity entity = wfService.getRepositoryService().findEntityById(procInstId, "wf_execution");
        if(entity != null)
        {
        	procDefId = entity.getProcessDefinitionId();
        	schemeId = entity.getSchemeId();
        	currentActivityId = entity.getCurrentActivityId();
        }else
        {
        	HistoricProcessInstanceEntity processInstance = wfService.getHistoryService().getHistoricProcessInstance(procInstId);
        	// No running or historic instance means it was deleted; the user is told to refresh
        	// and nothing opens.
        	if (processInstance == null)
        	{
        		view.showTipNotification(ResManager.loadKDString("流程实例已删除，请刷新。", "ProcessInstancePluginUtil_12", "bos-wf-formplugin", new Object[0]));
        		return;
        	}
        	procDefId = processInstance.getProcessDefinitionId();
        	schemeId = processInstance.getSchemeId();
        }
        openModifyForm(procDefId,schemeId,currentActivityId, view);
    }

   /**
    * 打开更新流程实例
    * @param procDefId
    * @param schemeId
    * @param currentActivityId
    * @param pluginView
    */
    public static void openModifyForm(Long procDefId,Long schemeId,String currentActivityId,IFormView pluginView){
    	// Only the first id of a comma-separated activity list is passed on, e.g. "act1,act2"
    	// gives "act1". Null or empty input leaves itemId null.
    	String itemId = null;
    	if(currentActivityId != null && WfUtils.isNotEmpty(currentActivityId))
    	{
    		String[] itemIds = currentActivityId.split(",");
    		itemId = itemIds[0];
    	}
    	WorkflowService service = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        // The designer type is derived from the process type of the main process in the BPMN model
        // loaded for the definition. DesignerModelUtil then opens the configuration scheme with
        // it.
        BpmnModel bpmnModel = service.getRepositoryService().getBpmnModel(procDefId, null);
        String type = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
    	DesignerModelUtil.openDynamicConfigScheme(type, pluginView, procDefId, schemeId, itemId);
    }

    /**
     * 撤销挂起
     *
     * @param view
     * @param pkValue
     */
    public static void revokeSuspend(IFormView view, List<Long> pkValue)
    {
    	String entityNumber = getPermissionEntity(view);
    	String appId = getPermissionAppId(view);
		// Denied attempts are both shown to the user and recorded in the operation log under the
		// revoke-suspend key.
		boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, entityNumber, "/8M3MNJNJZE5");
		if (!hasSpecificPerm)
		{
			view.showTipNotification(ResManager.loadKDString("您没有“重新激活”权限。", "ProcessInstancePluginUtil_4", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(appId, entityNumber, BAR_REVOKE_SUSPEND, new MultiLangEnumBridge("撤销挂起", "WorkflowProcessInstancePlugin_36", "bos-wf-formplugin"),
							new MultiLangEnumBridge("您没有“撤销挂起”的权限。", "ProcessInstancePluginUtil_36", "bos-wf-formplugin"));
			return;
		}
    	// failList collects one message per failed instance. processInstanceIds builds the
    	// comma-separated id text for the op log.
    	List<String> failList = Lists.newArrayListWithExpectedSize(pkValue == null ? 0 : pkValue.size());
    	StringBuilder processInstanceIds = new StringBuilder();
        if (pkValue != null && pkValue.size() > 0)
        {
        	try {
        		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        		for(Long processInstanceId : pkValue) {
        			processInstanceIds.append(processInstanceId).append(',');
        			// An instance that is deleted, running or retrying ends the whole method at
        			// once: later instances are not processed and no summary or op-log entry is
        			// written.
        			if (!canContinue(processInstanceId, view)) {
        				return;
        			}    			
        			try {
        				// Each instance is revoked on its own, so one failure adds a message and
        				// the loop goes on to the next id.
        				wfService.getManagementService().revokeSuspendProcessInstancesByIds(null, processInstanceId);
        			}catch (Exception e) {
        				failList.add(String.format(ResManager.loadKDString("撤销挂起失败，流程实例ID为：%1$s。%2$s", "ProcessInstancePluginUtil_5", "bos-wf-formplugin", new Object[0]), processInstanceId, "\r\n"));
        			}        			
        		}
        	}catch (Exception e) {
        		// Failures outside the per-instance call, such as obtaining the service, end the
        		// loop. The message joins failList and the stack trace is logged.
        		String err = ResManager.loadKDString("流程引擎异常，原因：%s。", "ProcessInstancePluginUtil_7", "bos-wf-formplugin", new Object[0]);
        		String format = String.format(err, e.getMessage());
            	failList.add(format);
        		log.error(WfUtils.getExceptionStacktrace(e));
        	}
        	String handleName = ResManager.loadKDString("撤销挂起", "ProcessInstancePluginUtil_9", "bos-wf-formplugin", new Object[0]);
        	// The summary weighs the total selection size against failList, e.g. 4 selected with
        	// one failure message reports one failure out of four.
        	StandardTips.view(view).batchOptionMsg(handleName, pkValue.size(), failList);
        	// The substring drops the trailing comma, e.g. "11,12," becomes "11,12".
        	WfUtils.addOpLogByAppId(appId, entityNumber, BAR_REVOKE_SUSPEND, new MultiLangEnumBridge("撤销挂起", "ProcessInstancePluginUtil_9", "bos-wf-formplugin"),
							  			new MultiLangEnumBridge("将流程实例Id[%s]撤销挂起", "ProcessInstancePluginUtil_10", "bos-wf-formplugin"), 
							  			new Object[] {processInstanceIds.substring(0, processInstanceIds.length()-1)});
            // Only list views have their selection cleared and are reloaded.
            if(view instanceof IListView)
            refresh((IListView)view);
        } else
        {
            view.showTipNotification(ResManager.loadKDString("请选择撤销挂起的流程。", "ProcessInstancePluginUtil_11", "bos-wf-formplugin", new Object[0]));
        }
        
    }

    /**
     * 判断流程是否运行中、重试等
     * @param pk
     * @param view
     * @return
     */
    public static boolean canContinue(Long pk, IFormView view)
    {
    	WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        // A null state, or any state other than the three checked, counts as free to continue.
        // Each blocking state shows its own tip and returns false.
        ProcessInstanceHandleState state = wfService.getRepositoryService().isProcessInstanceHandled(pk);
        if (state != null)
        {
            if (ProcessInstanceHandleState.NOTEXIST == state)
            {
                view.showTipNotification(ResManager.loadKDString("流程实例已删除，请刷新。", "ProcessInstancePluginUtil_12", "bos-wf-formplugin", new Object[0]));
                return false;
            }
            else if (ProcessInstanceHandleState.ISRUNNING == state)
            {
                view.showTipNotification(ResManager.loadKDString("该流程实例正在运行，请稍后再试。", "ProcessInstancePluginUtil_13", "bos-wf-formplugin", new Object[0]));
                return false;
            }
            else if (ProcessInstanceHandleState.ISRETRYING == state)
            {
                view.showTipNotification(ResManager.loadKDString("该流程实例正在重试，请稍后再试。", "ProcessInstancePluginUtil_14", "bos-wf-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
    
    private static void refresh(IListView view)
    {
        // Clears the list selection through WorkflowTCDataPluginUtil before reloading the list.
        WorkflowTCDataPluginUtil.clearSelectData(view);
        view.refresh();
    }

    /**
     * 查看当前任务
     *
     * @param view
     * @param procInstIds
     */
    public static void viewCurrentTask(IFormView view, List<Long> procInstIds)
    {    	
    	boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view), 
    			getPermissionEntity(view), "05VKOWGDW44=");
        if (!hasSpecificPerm)
        {
            view.showTipNotification(ResManager.loadKDString("您没有“查看当前任务”的权限。", "ProcessInstancePluginUtil_15", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // Opens the task monitoring list in a new main tab, filtered to the selected instances. A
        // null or empty selection only shows the no-row tip.
        if(WfUtils.isNotEmptyForCollection(procInstIds)){
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("wf_taskmonitoring");
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCaption(ResManager.loadKDString("当前任务", "ProcessInstancePluginUtil_16", "bos-wf-formplugin", new Object[0]));
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qFilter = new QFilter("processinstanceid", "in", procInstIds);
            listFilterParameter.setFilter(qFilter);
            parameter.setListFilterParameter(listFilterParameter);
            view.showForm(parameter);
        }else{
        	StandardTips.view(view).notSelectRow();
        }
        
    }

    /**
     * 设置参与人
     *
     * @param view
     * @param procInstIds
     */
    public static void updateProcInst(IFormView view, List<Long> procInstIds)
    {
    	String entityNumber = getPermissionEntity(view);
    	String appId = getPermissionAppId(view);
		boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, entityNumber, "018KF2ZNSR7J");
		if (!hasSpecificPerm)
		{
			view.showTipNotification(ResManager.loadKDString("您没有“流程实例”的“设置挂起参与人”权限。", "ProcessInstancePluginUtil_18", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(appId, entityNumber, DYNAMIC_UPDATE_PROCINST, new MultiLangEnumBridge("设置挂起参与人", "ProcessInstancePluginUtil_33", "bos-wf-formplugin"),
							new MultiLangEnumBridge("您没有“流程实例”的“设置挂起参与人”权限。", "ProcessInstancePluginUtil_37", "bos-wf-formplugin"));
			return;
		}

        // The whole id list goes to the modal participant form as custom parameter procInstId.
        if (procInstIds != null && !procInstIds.isEmpty())
        {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("wf_dynmodifyuser");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("procInstId", procInstIds);
            parameter.setCaption(ResManager.loadKDString("设置挂起参与人", "ProcessInstancePluginUtil_33", "bos-wf-formplugin", new Object[0]));
            view.showForm(parameter);
        }else
            StandardTips.view(view).notSelectRow();
    }

    /**
     * 跳转
     *
     * @param view
     * @param procInstIds
     * @param plugin
     */
    public static void skip(IFormView view, List<Long> procInstIds, IFormPlugin plugin)
    {
    	String entityNumber = getPermissionEntity(view);
    	String appId = getPermissionAppId(view);
		boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, entityNumber, "/8M3P61RNHXZ");
		if (!hasSpecificPerm)
		{
			view.showTipNotification(ResManager.loadKDString("您没有流程的“跳转”权限。", "ProcessInstancePluginUtil_20", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(appId, entityNumber, BAR_SKIP, new MultiLangEnumBridge("跳转", "WorkflowProcessInstancePlugin_56", "bos-wf-formplugin"),
							new MultiLangEnumBridge("您没有“流程实例”的“跳转”权限。", "ProcessInstancePluginUtil_38", "bos-wf-formplugin"));
			return;
		}
        // Jumping needs exactly one instance. The tip reports the actual selection count, with 0
        // for a null list.
        if (procInstIds == null || procInstIds.size() != 1)
        {   
        	StandardTips.view(view).selectMultiRow(Optional.ofNullable(procInstIds).map(List::size).orElseGet(()->0));
            return;
        }

        Long pk = procInstIds.get(0);
        if (canContinue(pk, view))
        {
        	// BizFlow instances are rejected before the node picker opens.
        	String workFlowType = ViewFlowchartUtil.getWorkFlowType(pk); 
			if(ProcessType.BizFlow.name().equals(workFlowType)) {
				view.showTipNotification(ResManager.loadKDString("业务流不支持跳转。", "ProcessInstancePluginUtil_32", "bos-wf-formplugin", new Object[0]));
				return;
			}
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("工作流可选节点", "ProcessInstancePluginUtil_23", "bos-wf-formplugin", new Object[0]));
            parameter.setFormId("wf_skipnode");
        	// The picker receives permission key wfexecution and the selected instance as
        	// executionId.
        	parameter.setCustomParam("permission", "wfexecution");
            parameter.setCustomParam("executionId", pk);
            // The close callback is keyed by the form id wf_skipnode, so the calling plugin gets
            // the picker's result under that key.
            parameter.setCloseCallBack(new CloseCallBack(plugin, parameter.getFormId()));
            view.showForm(parameter);
        }
    }

    /**
     * 查看流转记录
     *
     * @param view
     * @param list
     */
    public static void showTransferLog(IFormView view, List<Long> list)
    {
    	boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view), 
    			getPermissionEntity(view), "47150e89000000ac");
        if (!hasSpecificPerm)
        {
            view.showTipNotification(ResManager.loadKDString("您没有“流程实例”的“查看流转日志”权限。", "ProcessInstancePluginUtil_24_1", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // Only a single selected instance opens a log; more rows show the count tip.
        if(list == null || list.size() == 0){
        	StandardTips.view(view).notSelectRow();
            return;
        }
        if(list.size() == 1)
        {
        	// Logs come from wf_eventlogentry when that entity holds any row for the instance,
        	// otherwise from wf_eventlogentryes. The same filter then restricts the opened list.
        	String openBillFormId = "wf_eventlogentryes";
            QFilter qFilter = new QFilter(("processinstanceid"), ("="), list.get(0));
            boolean is = QueryServiceHelper.exists(("wf_eventlogentry"), new QFilter[] {qFilter});
            if(is) openBillFormId = "wf_eventlogentry";
            
        	if(view instanceof IFormView){
        		ListShowParameter parameter = new ListShowParameter();
        		parameter.setBillFormId(openBillFormId);
        		parameter.setParentPageId(view.getPageId());
        		parameter.getOpenStyle().setTargetKey("_submaintab_");
        		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        		parameter.setCaption(ResManager.loadKDString("流转日志", "ProcessInstancePluginUtil_25", "bos-wf-formplugin", new Object[0]));
        		ListFilterParameter listFilterParameter = new ListFilterParameter();
        		listFilterParameter.setFilter(qFilter);
        		parameter.setListFilterParameter(listFilterParameter);
        		view.showForm(parameter);
        	}
        }else 
        {
        	StandardTips.view(view).selectMultiRow(list.size());
        }
    }

    
    public static void viewParticipantparseLogList(IFormView view,List<Long> procInstIds) {
    	// For one selected instance, resolves entity number, bill number and business key, first
    	// from the running process instance and otherwise from history. If neither exists, all
    	// three stay null and are still passed on.
    	if(procInstIds != null && procInstIds.size() == 1) 
	    {
	    	WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
	    	Long excutionId = procInstIds.get(0);
	    	ExecutionEntity excutionEntity = wfService.getRuntimeService().getProcessInstance(excutionId);
	    	String businessKey = null;
	    	String billNo = null;
	    	String entityNumber = null;
	    	if(excutionEntity == null)
	    	{
	    		HistoricProcessInstanceEntity historicProcessInstanceEntity = wfService.getHistoryService().getHistoricProcessInstance(excutionId);
	    		if(historicProcessInstanceEntity != null)
	    		{
	    			entityNumber = historicProcessInstanceEntity.getEntitynumber();
		    		billNo = historicProcessInstanceEntity.getBillNo();
		    		businessKey = historicProcessInstanceEntity.getBusinessKey();
	    		}
	    	}else
	    	{
	    		entityNumber = excutionEntity.getEntityNumber();
	    		billNo = excutionEntity.getBillNo();
	    		businessKey = excutionEntity.getBusinessKey();
	    	}
	    	viewParticipantparseLogList(view, entityNumber, businessKey, billNo);
	    }else
		{
			// The count is 0 for a null list.
			view.showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。", "ProcessInstancePluginUtil_22", "bos-wf-formplugin", new Object[0]), procInstIds == null ? 0 : procInstIds.size()),3000);//提示框3秒后消失
		}
    }
    
    /**
     * 查看参与人解析日志
     *
     * @param view
     * @param entityNumber
     * @param businessKey
     * @param billNo
     */
    public static void viewParticipantparseLogList(IFormView view,String entityNumber,String businessKey,String billNo)
    {
    	DesignerModelUtil.getTabControlView(view);
        // The three identifiers go to the participant log form as custom parameters, and the form
        // opens in a new main tab.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("billno", billNo);
        parameter.setCustomParam("businesskey", businessKey);
        parameter.setFormId("wf_participantlog");
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(ResManager.loadKDString("参与人解析过程", "ProcessInstancePluginUtil_35", "bos-wf-formplugin", new Object[0]));
        view.showForm(parameter);
    }

    /**
     * 强制终止
     *  
     * @param view
     * @param procInstId
     * @param plugin
     */
    public static void abandon(IFormView view, Long procInstId, IFormPlugin plugin)
    {
        // Terminates a single instance from an admin view. After the permission and state checks,
        // the id is stored as a one-element JSON list under page cache key processInstanceIds,
        // which openAdminOpinion reads.
        log.debug("admin force abandon: " + procInstId);
        boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view), 
        		getPermissionEntity(view), "/8M3RG6213GO");
        if (!hasSpecificPerm)
        {
            view.showTipNotification(ResManager.loadKDString("您没有“流程实例”的“强制终止”权限。", "ProcessInstancePluginUtil_26", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (canContinue(procInstId, view))
        {
        	List<Long> pks = new ArrayList(1);
            pks.add(procInstId);
            view.getPageCache().put("processInstanceIds",SerializationUtils.toJsonString(pks));
            // An instance on an SSCApprove activity first gets a warning confirm with callback id
            // confirmAbandonFromShared; any other instance goes straight to abandonConfirm.
            if (isInstanceofSSCApprover(pks))
            {
                String message = ResManager.loadKDString("在共享节点强制终止流程后，需到“共享任务中心>任务管理”手动删除对应的共享任务，确定强制终止吗？", "WorkflowTCDataPlugin_38", "bos-wf-formplugin", new Object[0]);
                view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRMABANDONFROMSHARED));
            }
            else
            {
            	abandonConfirm(plugin, view);
            }
        }
    }
    
    /**
     * 强制终止
     *  
     * @param view
     * @param procInstId
     * @param plugin
     */
    public static void abandonBill(IFormView view, Long procInstId, IFormPlugin plugin)
    {
        log.debug("admin force abandonBill: " + procInstId);
        // Checks the same permission as abandon, but runs no state check and writes no page cache
        // entry.
        boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view), 
        		getPermissionEntity(view), "/8M3RG6213GO");
        if (!hasSpecificPerm)
        {
            view.showTipNotification(ResManager.loadKDString("您没有“流程实例”的“强制终止”权限。", "ProcessInstancePluginUtil_26", "bos-wf-formplugin", new Object[0]));
            return;
        }
            //打开弹出页面选择终止类型
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // A modal wf_abandon form chooses the termination type and reports back through a
            // close callback keyed wf_abandon.
            parameter.setFormId("wf_abandon");
            parameter.setCustomParam("processInstanceId", procInstId);
            parameter.setCloseCallBack(new CloseCallBack(plugin, "wf_abandon"));
            view.showForm(parameter);
    }

    /**
     * 终止流程，强制
     * @param view
     * @param id
     */
    public static void realAbandon(IFormView view, String id){
    	// Delegates with no termination message.
    	realAbandon(view, id, null);
    }
    
    /**
     * 终止流程，强制
     * @param view
     * @param id
     * @param msg
     */
    public static void realAbandon(IFormView view, String id, ILocaleString msg) {
        // Delegates with an empty variable map, so the main process is not force-aborted.
        realAbandon(view, id, msg, new HashMap<>());
    }

    /**
     * 终止流程，强制
     * @param view
     * @param id
     * @param msg
     * @param variables
     */
    public static void realAbandon(IFormView view, String id, ILocaleString msg, Map<String, Object> variables)
    {
        log.debug(String.format("admin force real abandon: %s  msg: %s ", id, msg));
        // An empty id returns silently, without calling the engine or logging.
        if (!WfUtils.isNotEmpty(id))
        {
            return;
        }
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        try
        {
            // Only an explicit Boolean TRUE under abandonMainProcess selects dynType
            // forceAbortAll. A null map, a missing key or the string "true" leaves dynType null.
            boolean abandonMainProcess = variables != null
                    && Boolean.TRUE.equals(variables.get("abandonMainProcess"));
            String dynType = abandonMainProcess ? "forceAbortAll" : null;
            // A non-numeric id makes Long.parseLong throw; the catch below handles that like an
            // engine failure.
            wfService.getManagementService().abandonProcessInstance(Long.parseLong(id), msg, dynType);
			// The op log and the success tip are written only when the engine call returned.
			WfUtils.addOpLogByAppId(getPermissionAppId(view), getPermissionEntity(view), BAR_FORCETERMINATE,
							new MultiLangEnumBridge("强制终止流程", "AbandonProcessCmd_4", "bos-wf-engine"), null,
							new Object[] {String.format("proInstanceId:[%s]", id)});
            view.showSuccessNotification(ResManager.loadKDString("强制终止成功。", "ProcessInstancePluginUtil_28", "bos-wf-formplugin", new Object[0]), 3000);
        } catch (Exception e) {
            // Any exception is logged as a warning with its stack trace, and its message is shown
            // as an error notification.
            log.warn(WfUtils.getExceptionStacktrace(e));
            view.showErrorNotification(e.getMessage());
        }

    }

    public static void adminAbandonOpionCallback(IFormView view, String id, Object returnData)
    {
    	// Both page cache entries of the termination flow are removed first, so they are gone even
    	// when the opinion form closed without data.
    	view.getPageCache().remove("processInstanceIds");
    	view.getPageCache().remove("procInstIdsWithSubProcTag");

        if (returnData == null)
        {
            log.debug("admin abandon opinion is null");
            return;
        }
        log.debug(String.format("admin abandon: %s opinion: %s", id, returnData));
        // Map data carries the localized opinion under abandonMessage and the main-process choice
        // under abandonMainProcess. Any other non-null data terminates with no message.
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            ILocaleString msg = null;
            if (dataMap.get("abandonMessage") instanceof Map) {
                // The opinion is copied into a LocaleString only when it is itself a Map;
                // otherwise msg stays null.
                msg = new LocaleString();
                msg.putAll((Map<String, String>) dataMap.get("abandonMessage"));
            }
            Map<String, Object> variables = new HashMap<>(1);
            // Stored as a plain boolean, so a missing or non-Boolean value becomes false.
            variables.put("abandonMainProcess",
                    Boolean.TRUE.equals(dataMap.get("abandonMainProcess")));

            realAbandon(view, id, msg, variables);
        } else
        {
            realAbandon(view, id);
        }
    }

    /***
     * 挂起后点击确定后跳转
     */

    public static void skipSuspend(IFormView view, IPageCache pageCache)
    {
        try
        {
        	// Every jump input comes from the page cache. A missing instance id makes Long.valueOf
        	// throw a NumberFormatException, which lands in the catch and shows the failure tip.
        	String openBillCache = pageCache.get(OPENBILL);
			Long pk = Long.valueOf(pageCache.get(CURSELPROCESSINSTANCEID)) ;
            String destId = pageCache.get(DESTNODEID);
            String srcId = pageCache.get(SRCID);
            String reason = pageCache.get(REASON);
            Map<String,String> reasonMap = SerializationUtils.fromJsonString(reason,Map.class);
            WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            // The reason is rebuilt as a LocaleString from its JSON map and passed to jumpToNode
            // together with the source node id and the flag true.
            wfService.getManagementService().jumpToNode(pk,destId,true,srcId,LocaleString.fromMap(reasonMap));
			WfUtils.addOpLogByAppId(getPermissionAppId(view), getPermissionEntity(view), BAR_SKIP,
							new MultiLangEnumBridge("跳转", "JumpToNodeCmd_4", "bos-wf-engine"),
							new MultiLangEnumBridge("流程实例Id[%1$s]%2$s", "JumpToNodeCmd_5", "bos-wf-engine"),
							new Object[] {pk, destId});
            view.showSuccessNotification(ResManager.loadKDString("跳转成功。", "ProcessInstancePluginUtil_29", "bos-wf-formplugin", new Object[0]), 3000);
            // Only the instance and destination entries are removed; the source and reason entries
            // stay in the cache.
            pageCache.remove(CURSELPROCESSINSTANCEID);
            pageCache.remove(DESTNODEID);
			// When the openbill entry parses as true, it is removed, and the form closes and
			// refreshes its parent list view.
			if(openBillCache != null && (boolean)Boolean.parseBoolean(openBillCache)) {
				pageCache.remove(OPENBILL);
				closeAndRefreshParentView(view);
			}
        } catch (Exception exception)
        {
            view.showErrorNotification(String.format(ResManager.loadKDString("跳转失败，原因：%s。", "ProcessInstancePluginUtil_34", "bos-wf-formplugin", new Object[0]), exception.getMessage()));
        }
    }

	/**
     * 挂起
     */
    public static void suspend(IFormView view, List<Long> pkValues)
    {
    	String entityNumber = getPermissionEntity(view);
    	String appId = getPermissionAppId(view);
		boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), appId, entityNumber, "0YS1GTBP53D6");
		if (!hasSpecificPerm)
		{
			view.showTipNotification(ResManager.loadKDString("您没有“挂起”的权限。", "WorkflowProcessInstancePlugin_46", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(appId, entityNumber, BAR_SUSPEND, new MultiLangEnumBridge("挂起", "WorkflowProcessInstancePlugin_44", "bos-wf-formplugin"),
							new MultiLangEnumBridge("您没有“挂起”的权限。", "ProcessInstancePluginUtil_39", "bos-wf-formplugin"));
			return;
		}
        if (pkValues != null && !pkValues.isEmpty())
        {
        	// Any instance that is deleted, running or retrying blocks the whole batch with the
        	// combined tip, and no confirm is shown.
        	StringBuilder tipNotification = getSuspendTipNotification(pkValues);
            if (!WfUtils.isEmpty(tipNotification.toString()))
            {
                view.showTipNotification(tipNotification.toString());
            }
            else
            {
            	String message = "";
                // The warning for SSCApprove activities takes precedence. Otherwise single and
                // multiple selections use separate resource keys.
                if (isInstanceofSSCApprover(pkValues))
                {
                    message = ResManager.loadKDString("任务在共享节点挂起时，对应共享任务不会删除，无法审核提交，“撤销挂起”恢复后可正常提交审核。\r\n您确定要挂起吗？", "WorkflowProcessInstancePlugin_53", "bos-wf-formplugin", new Object[0]);
                }
                else if (pkValues.size() == 1)
                {
                	message = ResManager.loadKDString("挂起后，流程实例对应的待办任务将不能处理，确认要挂起吗？", "WorkflowProcessInstancePlugin_48", "bos-wf-formplugin", new Object[0]);
                }
                else if (pkValues.size() > 1)
                {
                	message = ResManager.loadKDString("挂起后，流程实例对应的待办任务将不能处理，确认要挂起吗？", "WorkflowProcessInstancePlugin_49", "bos-wf-formplugin", new Object[0]);
                }
                // Nothing is suspended here; the answer comes back under callback id "suspend".
                view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(BAR_SUSPEND));
            }
        }
        else
        {
        	StandardTips.view(view).notSelectRow();
        }
    }
    
    /**
     * 获取挂起错误提示
     * @param pkValues
     * @return
     */
    private static StringBuilder getSuspendTipNotification(List<Long> pkValues)
    {
    	//防止误挂起除运行中含有的其他状态的实例
    	StringBuilder tipNotification = new StringBuilder();
        // Checks every id and appends one message per blocked instance, so the result can hold
        // several messages. An empty builder means every instance can be suspended.
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
    	RepositoryService repositoryService = wfService.getRepositoryService();
        for (Long pkValue : pkValues)
        {
        	String billNo = "";
            // Only the billno field is loaded. The bill number stays empty when no execution row
            // exists, so the tip then shows an empty number.
            ExecutionEntity execution = (ExecutionEntity) repositoryService.findEntityById(pkValue, "wf_execution", "billno");
            if (execution != null)
            {
            	billNo = execution.getBillNo();
            }
            ProcessInstanceHandleState state = repositoryService.isProcessInstanceHandled(pkValue);
            if (state != null)
            {
                if (ProcessInstanceHandleState.NOTEXIST == state)
                {
                    tipNotification.append(ResManager.loadKDString("选择的流程实例中包含已处理或删除的流程实例，请刷新列表后重试。", "WorkflowProcessInstancePlugin_50", "bos-wf-formplugin", new Object[0]));
                }
                else if (ProcessInstanceHandleState.ISRUNNING == state)
                {
                	tipNotification.append(String.format(ResManager.loadKDString("“单据编号”为“%s”的流程实例在流转中，请稍后再试。", "WorkflowProcessInstancePlugin_51", "bos-wf-formplugin", new Object[0]), billNo));
                }
                else if (ProcessInstanceHandleState.ISRETRYING == state)
                {
                	tipNotification.append(String.format(ResManager.loadKDString("单据编号为：[%s]的流程实例正在重试中，请稍后再试。 ", "WorkflowProcessInstancePlugin_52", "bos-wf-formplugin", new Object[0]), billNo));
                }
            }
        }
        return tipNotification;
    }
    
    public static void confirmSuspend(IFormView view, List<Long> pkValues, boolean isListView, IFormPlugin plugin)
    {
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        ManagementService managementService = wfService.getManagementService();
        StringBuilder procInstIds = new StringBuilder();
        StringBuilder failedProcInstIds = new StringBuilder();
        StringBuilder errorMessage = new StringBuilder();
        int successCount = 0;
        int failedCount = 0;
        // Each instance is suspended separately. A failure records its id and message and the loop
        // goes on, e.g. 3 ids with the second failing give 2 successes and 1 failure.
        for(Long processInstanceId : pkValues) {
            procInstIds.append(processInstanceId).append(",");
        	try {
        		managementService.suspendProcessInstanceByProcessInstanceId(processInstanceId);
        		successCount++;
        	} catch (Exception e) {
        		errorMessage.append(e.getMessage()).append("。");
        		failedProcInstIds.append(processInstanceId).append(",");
        		failedCount++;
        	}
    	}
        // List views get a count message, plus the failed ids without their trailing comma, then
        // have their selection cleared and are refreshed. The view must be an IListView whenever
        // isListView is true.
        if(isListView)
        {
            String title = String.format(ResManager.loadKDString("流程实例挂起成功%1$s条，失败%2$s条。", "WorkflowProcessInstancePlugin_42", "bos-wf-formplugin", new Object[0]), successCount, failedCount);
            if(WfUtils.isEmpty(failedProcInstIds.toString()))
            {
                view.showMessage(title);
            }else{
            	String details = String.format(ResManager.loadKDString("流程实例ID为“%s”的流程实例挂起失败。", "WorkflowProcessInstancePlugin_43", "bos-wf-formplugin", new Object[0]), failedProcInstIds.substring(0, failedProcInstIds.length()-1));
                view.showMessage(title, details, null);
            }
            ((IListView)view).clearSelection();
            ((IListView)view).refresh();
        }else
        {
            // Other views get one notification, and a flowchart plugin also refreshes its page.
            if(WfUtils.isEmpty(errorMessage.toString()))
            {
                view.showSuccessNotification(ResManager.loadKDString("挂起成功。", "ProcessInstancePluginUtil_30", "bos-wf-formplugin", new Object[0]), 3000);
            }else
            {
            	view.showErrorNotification(String.format(ResManager.loadKDString("挂起失败，原因：%s。", "ProcessInstancePluginUtil_31", "bos-wf-formplugin", new Object[0]), errorMessage));
            }
            if(plugin instanceof WorkflowViewFlowchartPlugin)
                ((WorkflowViewFlowchartPlugin) plugin).refreshPage();
        }
        // The op log lists every id attempted, whether or not it succeeded. pkValues must hold at
        // least one id, because the last character of procInstIds is trimmed.
        WfUtils.addOpLogByAppId(getPermissionAppId(view), getPermissionEntity(view), BAR_SUSPEND, new MultiLangEnumBridge("挂起", "WorkflowProcessInstancePlugin_44", "bos-wf-formplugin"),
				new MultiLangEnumBridge("将流程实例ID为“%s”的流程实例挂起。", "WorkflowProcessInstancePlugin_45", "bos-wf-formplugin"), new Object[] {procInstIds.substring(0, procInstIds.length()-1)});
    }
    
	public static boolean isAdministratorOperability(List<Long> procInstIds) {
		// Returns true as soon as any wf_durationdetail row of these instances has error type
		// suspendByUserId. No rows, or none with that type, gives false.
		QFilter filter1 = new QFilter("processinstanceid", "in", procInstIds);
		QFilter[] filters = new QFilter[] { filter1 };
		DynamicObjectCollection durationDetailCollection = QueryServiceHelper
				.query("wf_durationdetail", "errortype", filters);
		if (durationDetailCollection != null && !durationDetailCollection.isEmpty()) {
			for (DynamicObject dynamicObject : durationDetailCollection) {
				if ("suspendByUserId".equals(dynamicObject.get("errortype")))
					return true;
			}
		}
		return false;
	}
	public static void closeAndRefreshParentView(IFormView currentView) {
		// The current form closes first. Its parent is refreshed only when it was opened with a
		// listView custom parameter, which must name a ListView page.
		currentView.close();
		String listViewId = (String) currentView.getFormShowParameter().getCustomParam("listView");
		if (listViewId != null) {
			ListView parentView = (ListView) currentView.getView(listViewId);
			parentView.updateView();
			currentView.sendFormAction(parentView);
		}
	}
    
    /**
     * 打开后台终止流程意见
     * @param plugin
     * @param view
     */
    public static void openAdminOpinion(IFormPlugin plugin, IFormView view){
    	log.debug("show admin abandon opinion");
    	FormShowParameter form = new FormShowParameter();
        form.setFormId("wf_adminabandon_option");
        form.setCustomParam("permission", "wfexecution");
        form.getOpenStyle().setShowType(ShowType.Modal);
        // Cached instance ids come from abandon. When the runtime marks some of them with
        // sub-processes, the form is told to show its sub-process option and those ids are cached
        // under procInstIdsWithSubProcTag.
        String procInstIdsStr = (String)view.getPageCache().get("processInstanceIds");
        if(StringUtils.isNotEmpty(procInstIdsStr)) {
        	List<Long> processInstanceIds = (List<Long>) SerializationUtils.fromJsonString(procInstIdsStr, List.class);
        	WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        	List<Long> procInstIdsWithSubProcTag = wfService.getRuntimeService().getProcessInstanceIdsWithSubProcTag(processInstanceIds);
        	if(WfUtils.isNotEmptyForCollection(procInstIdsWithSubProcTag)) {
        		form.setCustomParam("showAbandonSubProcFlex", Boolean.TRUE);
        		view.getPageCache().put("procInstIdsWithSubProcTag", SerializationUtils.toJsonString(procInstIdsWithSubProcTag));
        	}
        }
        // The close callback is keyed by the form id, so adminAbandonOpionCallback's caller gets
        // the opinion under wf_adminabandon_option.
        form.setCloseCallBack(new CloseCallBack(plugin, "wf_adminabandon_option"));
        view.showForm(form);
    }
    
    /**
     * 确认终止事件
     * @param plugin
     * @param view
     */
    public static void abandonConfirm(IFormPlugin plugin, IFormView view) {
    	// Only the exact string "false" from the config center gives the plain yes/no confirm
    	// under callback id feiqi. A null or any other value opens the opinion form.
    	Object configIsOpen = WfConfigurationUtil.getConfigCenterVal("workflow.config.abandonOption");
        log.debug("admin force abandon confirm: " + configIsOpen );
        if("false".equals(configIsOpen))
        {
            view.showConfirm(ResManager.loadKDString("确定要强制终止?", "ProcessInstancePluginUtil_27", "bos-wf-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(BAR_FORCETERMINATE));
        }else {
        	openAdminOpinion(plugin, view);
        }
    }
    
    public static boolean isInstanceofSSCApprover(List<Long> pks)
    {
    	boolean isIncludeSSCApprover = false;

        // The ids are copied into an Object list for WfUtils.formatInQueryParam, which is given a
        // size of 500 and builds the parameters for the IN clause of the query.
        List<Object> args = new ArrayList<>(pks.size());
        for (Long pkValue : pks)
        {
            args.add(pkValue);
        }
        List<String> params = WfUtils.formatInQueryParam(args, 500, false);
        String sql = "select FACTID from t_wf_execution where fid in ";
        // The DataSet is closed by try-with-resources. The scan stops at the first non-empty
        // activity id that contains SSCApprove.
        try (DataSet ds = WfUtils.batchQueryByIn(sql, params, "wf.execution.actIdQuery", true))
        {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext())
            {
                Row row = iter.next();
                if (WfUtils.isNotEmpty(row.getString("FACTID")))
                {
                    if (row.getString("FACTID").contains("SSCApprove"))
                    {
                    	isIncludeSSCApprover = true;
                        break;
                    }
                }
            }
        }
        return isIncludeSSCApprover;
    }

	public static String getPermissionAppId(IFormView view) {
		FormShowParameter parameter = view.getFormShowParameter();
		// The custom parameter openappid is checked before the form's own app id. Either one equal
		// to bpm selects the first literal app id; anything else selects the second.
		String openAppId = (String) parameter.getCustomParam("openappid");
		if ("bpm".equals(openAppId)) {
			return "194JD185SVFC";
		} else if ("bpm".equals(parameter.getAppId())) {
			return "194JD185SVFC";
		} else {
			return "a479ec06000000ac";
		}
	}

	public static String getPermissionEntity(IFormView view) {
		FormShowParameter parameter = view.getFormShowParameter();
		// Uses the same two checks as getPermissionAppId: bpm from either source gives
		// wf_execution_tree, otherwise wf_execution.
		String openAppId = (String) parameter.getCustomParam("openappid");
		if ("bpm".equals(openAppId)) {
			return "wf_execution_tree";
		} else if ("bpm".equals(view.getFormShowParameter().getAppId())) {
			return "wf_execution_tree";
		} else {
			return "wf_execution";
		}
	}
	
}
