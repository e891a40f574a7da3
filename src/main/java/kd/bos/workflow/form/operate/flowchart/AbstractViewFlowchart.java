/*
 * Opens the workflow flowchart for a bill, choosing where the bill comes from by the view: a
 * preset billId, the single selected row of a list, or the model of an open bill view. Each entry
 * path records archive-routing info on the view (lists also record separate-storage info), then
 * hands a real bill id to showFlowchartForm on a BusinessViewFlowchart instance that receives only
 * entityName. showFlowchartForm builds the show parameter; when setClientParam reports false it
 * needs a process definition, which it can find by addressing an unsubmitted bill, and otherwise
 * it shows the chart directly. getMessageFromWFJob and getMessageFromBizJob turn the newest
 * addressing job into a status text and cache that job on the instance.
 */
package kd.bos.workflow.form.operate.flowchart;

import java.util.List;
import java.util.Optional;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.form.operate.util.OperateForWorkflowUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.separatestorage.SeparateStorageFormService;

/**
 * <pre>
 * 查看流程图
 * 
 * </pre>
 * */
public class AbstractViewFlowchart implements IViewFlowchart {
	
	private static Log log = LogFactory.getLog(AbstractViewFlowchart.class);
	
	/**
	 * Window in seconds after a job's creation during which addressing still counts as in
	 * progress; it is multiplied by 1000 to compare with millisecond timestamps.
	 */
	protected static final long TIME_OUT_SECOND = 30l;

	protected WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);

	/**
	 * First addressing job row found by getMessageFromWFJob; once set, later calls reuse it
	 * whatever key they pass.
	 */
	protected DynamicObject wfJob;
	
	/**
	 * Running addressing job cached by getMessageFromBizJob in the same way.
	 */
	protected JobEntity bizJobEntity;

	
	/**
	 * When set, showFlowchart uses it directly and does not read the view's selection or model.
	 */
	protected Object billId;
	
	protected String entityName;
	
	/**
	 * Field name passed to OperateForWorkflowUtil.getRealBillId to turn the view's primary key
	 * into the bill id used for the chart.
	 */
	protected String billIdField;
	
	private String tip;
	
	@Override
	public void showFlowchart(IFormView view) {
		showFlowchart(view, null);
	}

	@Override
	public void showFlowchart(IFormView view, OpenStyle style) {
		showFlowchart(view, style, null);
	}
	
	@Override
	public void showFlowchart(IFormView view, OpenStyle style, Long procDefId) {
		Object billId = getBillId();
		// This fresh processor gets only entityName, so a tip or billIdField set on this object is
		// not carried over; billIdField is still applied here when the real id is computed.
		AbstractViewFlowchart processor = new BusinessViewFlowchart();
		processor.setEntityName(entityName);
		if (billId != null) {
			//列表界面触发打开流程图按钮操作，参数内传入id
			//门户单据列表点击打开流程图
			infuseArchiveRouteKey(billId, view);
			processor.showFlowchartForm(view, billId, style, procDefId);
		} else if (view instanceof IListView) {
			//列表上点击打开流程图。
			IListView listView = (IListView) view;
			ListSelectedRowCollection rows = listView.getSelectedRows();
			int size = OperateForWorkflowUtil.getSelectedRowSize(rows);
			// Exactly one selected row is required; zero or several rows show the select-one-row
			// tip with that count and open nothing.
			if(size == 1) {
				ListShowParameter showParameter = (ListShowParameter) listView.getFormShowParameter();
				String formId = showParameter.getBillFormId();
				// A task-center processor found for the list's bill form replaces the default
				// processor, and entityName is not set on it here.
				AbstractViewFlowchart tcProcessor = TaskCenterViewFlowchart.getViewFlowchartProcessor(formId);
				if(tcProcessor != null) {
					processor = tcProcessor;
				}
				Object businessKey = rows.get(0).getPrimaryKeyValue();
				infuseArchiveRouteKey(businessKey, listView);
				infuseSeparateStorageKey(listView, entityName, businessKey);
				// The key is converted against the real entity number, while the separate-storage
				// key above uses the configured entityName.
				String realEntityName = EntityNumberConstant.getRealEntityNumber(entityName);
				processor.showFlowchartForm(listView, OperateForWorkflowUtil.getRealBillId(businessKey,realEntityName,billIdField), style, procDefId);
			} else {
				StandardTips.view(view).selectMultiRow(size);
			}
		} else if (view instanceof IBillView) {
			IBillView billView = (IBillView) view;
			//获取单据标识，获取多模型主数据主体标识因为有多个vid所以要获取pkValue
			IBillModel billModel = (IBillModel)view.getModel();
			Object billPkId = billModel.getPKValue();
			log.debug(String.format("单据端查看流程图，PkValue:[%s]",billPkId));
			infuseArchiveRouteKey(billPkId, billView);
			//打开单据界面点击的流程图按钮
			processor.showFlowchartForm(billView, OperateForWorkflowUtil.getRealBillId(billModel.getPKValue(),entityName,billIdField), style, procDefId);
		}else {
			// A view that is neither a list nor a bill, with no preset id, raises a WFException
			// that carries the view.
			throw new WFException(WFErrorCode.viewFlowchartBillIdError(), new Object[] {view});
		}
		
	}
	
	/*
	 * 根据流程实例id打开流程图
	 */
	@Override
	public void viewFlowchartWithProcInstId(IFormView view, OpenStyle style, Long procInstId) {
		this.infuseArchiveRouteKey(procInstId, view);
		FormShowParameter parameter = new FormShowParameter();
		ArchiveFormService.create().setArchiveRouteInfo(view, parameter);
		parameter.setClientParam("procInstId", String.valueOf(procInstId));
		parameter.setCustomParam("procInstId", String.valueOf(procInstId));
		parameter.setCustomParam("isFromMobile", isFromMobile(view));
		// The instance must exist in wf_hiprocinst; if it does not, a tip is shown and nothing
		// opens, even though the parameter is already built.
		if(! QueryServiceHelper.exists("wf_hiprocinst", procInstId)) {
			view.showTipNotification(String.format(ResManager.loadKDString("根据流程实例id[%s]未找到流程，无法查看流程图。", "AbstractViewFlowchart_10", "bos-wf-formplugin"),  procInstId));
			return;
		}
		ViewFlowchartUtil.showFlowchart(view, parameter, style);
	}

	private void infuseArchiveRouteKey(Long procInstId, IFormView view) {
	}
	
	/**
	 * The archive lookup condition matches the business key as text against wf_hiprocinst.
	 */
	private void infuseArchiveRouteKey(Object businessKey, IFormView view) {
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey",String.valueOf(businessKey));
		ArchiveFormService.create().injectArchiveRouteInfo(view, "wf_hiprocinst",condition);
	}
	
	private void infuseSeparateStorageKey(IFormView view, String entityNumber, Object businessKey) {
		// Only entities that support separate storage get a key injected; others pass through
		// unchanged.
		if (SeparateStorageUtil.isSupportSeparateStorage(entityNumber)) {
			SeparateStorageFormService.create().injectSeparateStorageKey(view, entityNumber, businessKey);
		}
	}
	

	/**
	 * Chooses between two paths on setClientParam's result. True shows the chart with just the
	 * mobile flag. False needs a process definition id: either the given procDefId or one found by
	 * addressing the bill as if it were submitted. Each dead end shows a tip and returns.
	 */
	@SuppressWarnings("unchecked")
	private void showFlowchartForm(IFormView view, Object id, OpenStyle style, Long procDefId) {
		FormShowParameter parameter = new FormShowParameter();
		ArchiveFormService.create().setArchiveRouteInfo(view, parameter);
		SeparateStorageFormService.create().setSeparateStorageKey(parameter);
		boolean ret = setClientParam(parameter, String.valueOf(id));
		// A procInstId custom param of the calling form is carried over as a client param of the
		// chart.
		if(view.getFormShowParameter().getCustomParam("procInstId") != null) {
			parameter.setClientParam("procInstId", view.getFormShowParameter().getCustomParam("procInstId"));
		}
		boolean isFromMobile = isFromMobile(view);//是否为移动端
		if(!ret){
			// Mobile views get no preview of an unsubmitted bill; they stop with a tip.
			if(isFromMobile) {
				view.showTipNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "AbstractViewFlowchart_9", "bos-wf-formplugin"));
				return;
			}
			DynamicObject billObj = null;
			try {
				// 查看未提交单据流程图
				if (WfUtils.isEmpty(procDefId) && WfConfigurationUtil.canViewChartWithoutSubmit()) {
					if (view instanceof IListView) {
						IListView listView = (IListView) view;
						ListSelectedRowCollection rows = listView.getSelectedRows();
						// Falls back to the list's own entity id when entityName is empty, then
						// maps it to the real entity if separate storage applies.
						String entityNumber = StringUtils.isNotEmpty(entityName) ? entityName : listView.getListModel().getEntityId();
						if (SeparateStorageUtil.isSupportSeparateStorage(entityNumber)) {
							entityNumber = EntityNumberConstant.getRealEntityNumber(entityNumber);
						}
						Object businessKey = null;
						// An explicit id takes precedence over the first selected row.
						if (id != null) {
							businessKey = id;
						} else {
							businessKey = rows.get(0).getPrimaryKeyValue();
						}
						
						// A bill that no longer exists stops the flow with a refresh tip shown for
						// 3000 ms, before any load is attempted.
						if(!WfUtils.exist(entityNumber, businessKey)) {
							view.showTipNotification(ResManager.loadKDString("未找到相关任务，任务可能已经被处理，请刷新后重试。", "AbstractViewFlowchart_4", "bos-wf-formplugin"), 3000);
							return;
						}
						
						billObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
					} else if (view instanceof IBillView) {
						// A bill view reloads from storage only when both id and entityName are
						// known; otherwise the model's in-memory entity is used, so unsaved edits
						// take part in addressing.
						if (id != null && entityName != null) {
							billObj = BusinessDataServiceHelper.loadSingle(id, entityName);
						} else {
							billObj = (DynamicObject) view.getModel().getDataEntity();
						}
					} else {
						if (id != null && entityName != null) {
							billObj = BusinessDataServiceHelper.loadSingle(id, entityName);
						}
					}
					// If no bill was loaded, procDefId keeps its incoming value and the check
					// after the try reports a null one.
					if (billObj != null) {
						procDefId = getProcDefIdByAddressProcess(billObj);
						// A tip set through setTip overrides the default text for no matching
						// process.
						if (procDefId == null) {
							if(WfUtils.isNotEmpty(getTip())) {
								view.showTipNotification(getTip());
							} else {
								view.showTipNotification(ResManager.loadKDString("该单据没有匹配的流程，请检查启动条件。", "AbstractViewFlowchart_6", "bos-wf-formplugin"));
							}
							return;
						}else if(WfUtils.isEmpty((String) parameter.getCustomParam("procInstId"))) {//仅限未提交单据，判断是否业务流
							DynamicObject procdef = BusinessDataServiceHelper.loadSingle(procDefId, "wf_processdefinition");
							// A definition of BizFlow type stops with a tip instead of opening the
							// chart.
							if (procdef != null && ProcessType.BizFlow.name().equals(procdef.getString("type"))) {
								view.showTipNotification(ResManager.loadKDString("业务流不支持流程预测。","AbstractViewFlowchart_5", "bos-wf-formplugin"));
								return;
							}
						}
					}
				}
			} catch ( KDException e) {
				String msg = e.getLocalizedMessage();
				if(msg != null && msg.length() > 0 && '.' == msg.charAt(msg.length() - 1)) {
					msg = msg.substring(0, msg.length() - 1);
				}
				view.showTipNotification(String.format(ResManager.loadKDString("查看流程图有误，请联系管理员。原因：%s", "AbstractViewFlowchart_8", "bos-wf-formplugin"),msg),3000);
				return;
			}
			// Zero is treated like null; this also catches a procDefId passed in when addressing
			// was skipped.
			if (procDefId == null || procDefId == 0) {
				// 未获取到流程定义
				
				if(WfUtils.isEmpty(getTip())) {
					view.showTipNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "AbstractViewFlowchart_3", "bos-wf-formplugin"));
				} else {
					view.showTipNotification(getTip());
				}
				
				return;
			} 
			
			parameter.setClientParam("procDefId", String.valueOf(procDefId));
			parameter.setCustomParam("procDefId", String.valueOf(procDefId));
			// Bill details and the calling page id are attached only when a bill was loaded, which
			// happens only on the addressing path.
			if (billObj != null) {
				parameter.setCustomParam("entityname", billObj.getDataEntityType().getName());
				parameter.setCustomParam("billno", billObj.getPkValue());
				parameter.setCustomParam("parentViewId", view.getPageId());//记录父页面唯一标识
			}
			ViewFlowchartUtil.showFlowchart(view, parameter, style);
		} else {
			parameter.setCustomParam("isFromMobile", isFromMobile);
			ViewFlowchartUtil.showFlowchart(view, parameter, style);
		}
	}
	

	/**
	 * Hook that may put client params derived from the bill id; returning true opens the chart
	 * without addressing. This base version sets nothing and always returns true.
	 */
	protected boolean setClientParam(FormShowParameter parameter, String value) {
		return true;
	}
	
	
	protected String getTip() {
		return tip;
	}
	

	protected void setTip(String tip) {
		this.tip = tip;
	}
	

	public Object getBillId() {
		return billId;
	}
	

	public void setBillId(Object billId) {
		this.billId = billId;
	}
	

	public String getEntityName() {
		return entityName;
	}
	

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	

	public String getBillIdField() {
		return billIdField;
	}
	

	public void setBillIdField(String billIdField) {
		this.billIdField = billIdField;
	}


	/**
	 * Looks up the newest address-process-event job for the business key, querying wf_job first
	 * and then wf_historicjobrecord, one row ordered by createDate descending. The checks run in
	 * order: an ERRORED state gives ERROR filled with the business key; an exception message
	 * starting with the no-suitable-process prefix gives FAIL; a job created within
	 * TIME_OUT_SECOND gives ADDRESSING; an older CREATED job gives CHECK_MQ; anything else, or no
	 * job at all, gives null.
	 */
	protected String getMessageFromWFJob(String value) {
		if(wfJob == null) {
			QFilter[] filters = {
				new QFilter("businessKey", "=", value),
				new QFilter("jobHandlerType", "=", "address-process-event")
			};
			String selectFields = String.format("%s,%s,%s,%s",
			   "state",
			   "businessKey",
			   "exceptionMessage",
			   "createDate");
			DynamicObjectCollection wfJobs = QueryServiceHelper.query("wf_job", selectFields, filters, "createDate desc", 1);
			if(WfUtils.isEmptyForCollection(wfJobs)){
				wfJobs = QueryServiceHelper.query("wf_historicjobrecord", selectFields, filters, "createDate desc", 1);
			}
			Optional<DynamicObject> wfAddressJob = 
					wfJobs.stream()
						.findFirst();
			
			if(!wfAddressJob.isPresent()) {
				return null;
			}
			wfJob = wfAddressJob.get();
		}
		
		if(JobStateEnum.ERRORED.getNumber().equals(wfJob.getString("state"))) {
			String desc = ViewFlowChatStatus.ERROR.getDesc();
			return String.format(desc, wfJob.getString("businessKey"));
		} 
		
    	if(WfUtils.isNotEmpty(wfJob.getString("exceptionMessage")) && wfJob.getString("exceptionMessage").startsWith("no suitable process is found for")) {
    		return ViewFlowChatStatus.FAIL.getDesc();
    	}
    	
		long time = wfJob.getDate("createDate").getTime();
		long now = System.currentTimeMillis();
		// Example: a job created 20 s ago gives 20000 ≤ 30000, so ADDRESSING; at 45 s it falls
		// through to the CREATED check.
		if((now - time) <= TIME_OUT_SECOND*1000l) {
			return ViewFlowChatStatus.ADDRESSING.getDesc();
		}
		
		if(JobStateEnum.CREATED.getNumber().equals(wfJob.getString("state"))){
			return ViewFlowChatStatus.CHECK_MQ.getDesc();
		}
		return null;
	}
	
	/**
	 * Finds running jobs through JobDAO on the entity's DB route (a null route when the entity
	 * type is unknown) and keeps the first address-process-event job. Once a job exists it never
	 * returns null: ADDRESSING within 30 s, CHECK_MQ after that.
	 */
	protected String getMessageFromBizJob(String entityName, String value) {
		if(bizJobEntity == null) {
			
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
			String dbRouteKey = null;
			if(entityType != null) {
				dbRouteKey = entityType.getDBRouteKey();
			}
			JobDAO jobDao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
			List<JobEntity> bizJobEntities = jobDao.findRunningAddressJobByBusinessKey(value, dbRouteKey);
			Optional<JobEntity> bizAddressJob = bizJobEntities.stream()
					.filter(item -> "address-process-event".equals(item.getJobHandlerType()))
					.findFirst();
			if(!bizAddressJob.isPresent()){
				return null;
			}
			this.bizJobEntity = bizAddressJob.get();
		}
		
		long time = bizJobEntity.getCreateDate().getTime();
		long now = System.currentTimeMillis();
		if((now - time) <= TIME_OUT_SECOND*1000l) {
			return ViewFlowChatStatus.ADDRESSING.getDesc();
		}
		return ViewFlowChatStatus.CHECK_MQ.getDesc();
	}
	
	/**
	 * 判断是否为移动端
	 */
	private boolean isFromMobile(IFormView view) {
		 boolean result = false;
		 String modelType = view.getFormShowParameter().getFormConfig().getModelType();
		 // Mobile means one of four model types, compared ignoring case.
		 if("mobilebase".equalsIgnoreCase(modelType)|| "mobilebill".equalsIgnoreCase(modelType)|| "mobileform".equalsIgnoreCase(modelType)|| "mobilelist".equalsIgnoreCase(modelType)) {
			 result = true;
		 }
		return result;
		
	}
	
	/**
	 * Addresses the bill with the "submit" action to find the definition it would start; any
	 * exception is logged at debug level and yields null, which the caller reports as no matching
	 * process.
	 */
	private Long getProcDefIdByAddressProcess(DynamicObject billObj) {
		Long procDefId = null;
		try {
			procDefId = wfService.getTaskService().addressProcess("submit",billObj);
		} catch (Exception e) {
			log.debug(String.format("单据未进入流程查看流程图，流程寻址异常，PkValue:[%s]",billObj.getPkValue()));
		}
		
		return procDefId;	
	}
	

}
