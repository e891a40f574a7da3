/*
 * Drives a list page of workflow process definitions: it builds the grid's columns, installs a
 * data provider that narrows the repository query by template, version, type and launch
 * parameters, and reacts to toolbar buttons, row clicks and key-column hyperlinks. Most toolbar
 * actions first check a permission item, then read the selected rows and either open a modal form
 * or tab page, or show a Yes/No confirm. Confirm answers come back through confirmCallBack and
 * child-page results through closedCallBack, each routed by a callback id string, and the data
 * needed in that second step is held in the page cache between the two calls. Enabling is a chain:
 * confirm, validate, and when validation reports problems, a second confirm before activation.
 * Export writes a zip into a timestamped local folder, hands it to the temp file cache as a
 * download URL and deletes the folder; enable, disable, import and export can each end by firing a
 * custom event to the view's other plugins.
 */
package kd.bos.workflow.management.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.list.ComboListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MulComboListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.batchsetting.plugin.ProcessInfoInitializeTaskClick;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.management.batchsetting.task.SynchronizeToIDEBatchSettingTask;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.management.plugin.event.AfterActivateProcessEvent;
import kd.bos.workflow.management.plugin.event.AfterExportSchemesEvent;
import kd.bos.workflow.management.plugin.event.AfterImportSchemesEvent;
import kd.bos.workflow.management.plugin.event.AfterSuspendProcessEvent;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements IConfirmCallBack and RowClickEventListener so Yes/No dialogs and row clicks on the
 * list reach confirmCallBack and listRowClick.
 */
public class WorkflowManageCenterPlugin extends AbstractListPlugin
		implements IConfirmCallBack, RowClickEventListener {

	/**
	 * Confirm callback ids: confirmCallBack sends DELETE_START_UP_CONDITION to
	 * deleteConditionalRule and every other id to enableOrDisableProcessDefinition, which compares
	 * the id again to choose validate, activate or suspend.
	 */
	private final static String ENABLE_CALL_BACK = "enableCallBack";
	private final static String ENABLE_CALL_BACK_CONFIRM = "enableCallBackConfirm";
	private final static String DISABLE_CALL_BACK = "disableCallBack";
	private final static String DELETE_START_UP_CONDITION = "deleteStartUpCondition";
	/**
	 * Page-cache keys for the comma-joined ids waiting for enable or disable, and for the
	 * definition id whose start-up rule waits for deletion.
	 */
	private final static String PROCESS_DEFINITION_ID_ARRAY = "processDefinitionIdArr";
	private final static String PROCDEFID_FOR_DELETE_CONDRULE = "procDefIdForDeleteCondRule";

	/**
	 * Toolbar item keys matched in itemClick; BARENABLE and BARDISABLE also name the buttons whose
	 * enabled state listRowClick and reverseEnableAndDisable switch.
	 */
	private final static String BARENABLE = "barenable";
	private final static String BARDISABLE = "bardisable";
	private final static String DELETECOND = "deletecond";
	private final static String SETUPCOND = "setupcond";
	private final static String BARREFRESH = "barrefresh";
	private final static String PROCESSSALUTION = "barprocesssalution";
	private final static String BARIMPORT = "barimport";
	private final static String BAREXPORT = "barexport";
	private final static String BARVALIDATE = "barvalidate";
	private final static String VIEW_MODIFICATION_RECORDS = "viewmodificationrecords";
	private final static String COMPARE_VERSION_DIFFERENCES = "compareversiondifferences";
	private final static String MODIFYSTRATEGY = "modifystrategy";
	private final static String BATCHMODIFYSTRATEGY = "batchmodifystrategy";
	private final static String SYNCTOIDE = "synctoide";
	private final static String QUERYMODIFICATION = "querymodification";
	/**
	 * Entity id used for permission checks, op logs, column metadata and queries.
	 */
	private final static String WF_PROCESSDEFINITION = "wf_processdefinition";
	private final static String CONDRULEID = "condRuleId";
	private final static String LOGINFO = "logInfo";
	private final static String WF_SCHEMEIMPORT = "wf_schemeimport";
	private final static String WF_MODIFYEXPORTFILENAME = "wf_modifyexportfilename";
	/**
	 * Custom-param name under which the start-up condition forms receive the definition id.
	 */
	public final static String PROCESS_DEFINATION_ID = "procDefId";
	public final static String ERROR = "error";

	/**
	 * Page-cache keys holding JSON maps from a definition id to the page id already opened for it,
	 * so a second click activates that page instead of opening another.
	 */
	private static final String OPENED_SCHEME_IDS = "scheme_ids";
	private static final String FIELD_KEY = "key";
	private static final String KEY = "key";
	private static final String DELESETPAGEID = "deleSetPageId";
	private static final String OPENED_MODEL_MODIFY_LOG_IDS = "modelModifyLogIds";
	private static final String OPENED_VERSION_DIFF_IDS = "openedVersionDiffIds";
	/**
	 * Scene passed to every after-event fired from this list.
	 */
	private static final String KEY_SCHEME = "wfscheme";

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Replaces any columns the platform proposed with a fixed set of fifteen, built from caption
	 * and field-name pairs; captions come from the resource bundle so they follow the user's
	 * language.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);

		String[][] arrays = { { ResManager.loadKDString("流程编码", "WorkflowManageCenterPlugin_1", "bos-wf-formplugin", new Object[0]), "key" },
				{ ResManager.loadKDString("流程标识", "WorkflowManageCenterPlugin_59", "bos-wf-formplugin", new Object[0]), "businessid" },
				{ ResManager.loadKDString("流程名称", "WorkflowManageCenterPlugin_2", "bos-wf-formplugin", new Object[0]), "name" },
				{ ResManager.loadKDString("流程类型", "WorkflowManageCenterPlugin_3", "bos-wf-formplugin", new Object[0]), "type" },
				{ ResManager.loadKDString("子流程", "WorkflowManageCenterPlugin_81", "bos-wf-formplugin", new Object[0]),
						"primarysubprocess" },
				{ ResManager.loadKDString("单据", "WorkflowManageCenterPlugin_4", "bos-wf-formplugin", new Object[0]),
						"entrabillname" },
				{ ResManager.loadKDString("启动条件", "WorkflowManageCenterPlugin_5", "bos-wf-formplugin", new Object[0]),
						"startcondition" },
				{ ResManager.loadKDString("启用状态", "WorkflowManageCenterPlugin_10", "bos-wf-formplugin", new Object[0]), "enable" },
				{ ResManager.loadKDString("所属组织", "WorkflowManageCenterPlugin_6", "bos-wf-formplugin", new Object[0]),
						"orgunitname" },
				{ ResManager.loadKDString("版本状态", "WorkflowManageCenterPlugin_7", "bos-wf-formplugin", new Object[0]),
						"versionstate" },
				{ ResManager.loadKDString("版本号", "WorkflowManageCenterPlugin_8", "bos-wf-formplugin", new Object[0]),
						"version" },
				{ ResManager.loadKDString("版本描述", "WorkflowManageCenterPlugin_13", "bos-wf-formplugin", new Object[0]),
						"versiondesc" },
				{ ResManager.loadKDString("流程描述", "WorkflowManageCenterPlugin_9", "bos-wf-formplugin", new Object[0]),
						"description" },
				{ ResManager.loadKDString("发布人", "WorkflowManageCenterPlugin_11", "bos-wf-formplugin", new Object[0]),
						"publishname" },
				{ ResManager.loadKDString("发布时间", "WorkflowManageCenterPlugin_12", "bos-wf-formplugin", new Object[0]),
						"createdate" } };

		// Cleared first so only the columns built below appear in the grid.
		List<IListColumn> listColumns = args.getListColumns();
		listColumns.clear();
		Container parent = (Container) args.getSource();
		IListColumn listColumn = null;

		// Each column must name the grid as its parent view; the grid is looked up among the
		// source container's children, and if none is a ListGridView the source container's own
		// key is used.
		for (Control control : parent.getItems()) {
			if (control instanceof ListGridView) {
				parent = (Container) control;
				break;
			}
		}

		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Boolean.valueOf on a missing param gives false, so the key hyperlink stays unless the
		// opener passes the string "true".
		Boolean hideHyperlink = Boolean.valueOf((String) parameter.getCustomParam("hideHyperlink"));
		// Read as a Boolean object rather than a string; absent means every column is shown.
		Boolean isHidenAppointedColumn = parameter.getCustomParam("isHidenAppointedColumn") == null
				? Boolean.FALSE
				: (Boolean) parameter.getCustomParam("isHidenAppointedColumn");

		for (String[] arr : arrays) {
			// The enable column is a combo so its stored value shows as a status text,
			// primarysubprocess is a multi-select combo, and all other fields become plain text
			// columns.
			if ("enable".equals(arr[1])) {
				listColumn = createStatusColumn(arr);
				((ComboListColumn) listColumn).setTextAlign("center");
			} else if ("primarysubprocess".equals(arr[1])) {
				listColumn = createMulComboListColumn(arr);
				((MulComboListColumn) listColumn).setShowStyle(1);
			} else {
				listColumn = createListColumn(arr);
			}
			listColumn.setParentViewKey(parent.getKey());
			listColumn.setBlankFieldCanOrderAndFilter(true);

			// Only the key column becomes a hyperlink, which billListHyperLinkClick turns into
			// opening the dynamic scheme config; it stays plain text when the page was opened from
			// outside process definitions or asked to hide links.
			if ("key".equals(listColumn.getListFieldKey()) && !this.isOpenFromNonProcDef() && !hideHyperlink) {
				listColumn.setHyperlink(true);
			}
			// Hides version description, publisher and publish time when the opener asks for a
			// compact list.
			if (isHidenAppointedColumn && (("versiondesc").equals(listColumn.getListFieldKey())
					|| ("publishname").equals(listColumn.getListFieldKey())
					|| ("createdate").equals(listColumn.getListFieldKey()))) {
				listColumn.setVisible(0);
			}
			// 隐藏不适用逻辑的排序过滤功能
			if ("key".equals(arr[1]) || "entrabillname".equals(arr[1]) || "createdate".equals(arr[1])
					|| "name".equals(arr[1]) || "businessid".equals(arr[1])) {
				// Example: the type column falls to the else branch, so users can neither sort nor
				// filter on it.
				listColumn.setColumnOrderAndFilter(true);
			} else {
				listColumn.setColumnOrderAndFilter(false);
			}

			listColumns.add(listColumn);
		}

	}

	/**
	 * Same base settings as createListColumn, plus a centered show style for the multi-select
	 * subprocess column.
	 */
	private IListColumn createMulComboListColumn(String[] arr) {
		MulComboListColumn listColumn = new MulComboListColumn();
		listColumn.setCaption(new LocaleString(arr[0]));
		listColumn.setClassName("className");
		listColumn.setEntityName("wf_processdefinition");
		listColumn.setFieldName(arr[1]);
		listColumn.setKey("key" + arr[1]);
		listColumn.setListFieldKey(arr[1]);
		listColumn.setSeq(2);
		listColumn.setWidth(new LocaleString("8%"));
		listColumn.setShowStyle(1);
		listColumn.setTextAlign("center");
		return listColumn;
		
	}

	/**
	 * The param is concatenated with an empty string, so a Boolean false and the string "false"
	 * both match, while a missing param becomes "null" and keeps the default filter fields.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		Object defaultFilter = this.getView().getFormShowParameter().getCustomParam("defaultFilter");
		if (StringUtils.equals(defaultFilter + "", "false")) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			commonFilterColumns.clear(); // 清空所有默认字段
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// Org scoping through WfAdminUtil is skipped when the list was opened from the message
		// center.
		if (!isOpenFromMsgCenter()) {
			WfAdminUtil.addWfOrgFilter((SetFilterEvent) e, "wf_processdefinition");
		}
		// A tree-node filter stored in the page cache as FilterParameter JSON is appended to the
		// query filters; beforeClosed removes it.
		String treeNodeFilter = this.getPageCache().get("treeNodeFilter");
		if (treeNodeFilter != null) {
			FilterParameter filterParameter = (FilterParameter) ControlTypes.fromJsonStringToObj(treeNodeFilter);
			e.getQFilters().addAll(filterParameter.getQFilters());
		}
	}

	/**
	 * Launch flag read as a Boolean; absent counts as false. isOpenFromMsgCenter below reads its
	 * own flag the same way.
	 */
	private boolean isOpenFromNonProcDef() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Boolean openFromNonProcDef = (Boolean) customParams.get("openFromNonProcDef");
		return openFromNonProcDef != null && openFromNonProcDef.booleanValue();
	}

	private boolean isOpenFromMsgCenter() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Boolean openFromNonProcDef = (Boolean) customParams.get("openFromMsgCenter");
		return openFromNonProcDef != null && openFromNonProcDef.booleanValue();
	}

	/**
	 * Cancels the event after the base handler runs, so the platform's default double-click
	 * handling does not proceed.
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		evt.setCancel(true);
	}

	/**
	 * Column key is "key" plus the field name, so field name gives key "keyname"; every column
	 * gets sequence 2 and width 8%.
	 */
	private ListColumn createListColumn(String[] arr) {
		ListColumn listColumn = new ListColumn();
		listColumn.setCaption(new LocaleString(arr[0]));
		listColumn.setClassName("className");
		listColumn.setEntityName("wf_processdefinition");
		listColumn.setFieldName(arr[1]);
		listColumn.setKey("key" + arr[1]);
		listColumn.setListFieldKey(arr[1]);
		listColumn.setSeq(2);
		listColumn.setWidth(new LocaleString("8%"));
		return listColumn;
	}

	/**
	 * Combo column so the enable field's stored value is displayed through its combo items.
	 */
	private ComboListColumn createStatusColumn(String[] arr) {
		ComboListColumn listColumn = new ComboListColumn();
		listColumn.setCaption(new LocaleString(arr[0]));
		listColumn.setClassName("className");
		listColumn.setEntityName("wf_processdefinition");
		listColumn.setFieldName(arr[1]);
		listColumn.setKey("key" + arr[1]);
		listColumn.setListFieldKey(arr[1]);
		listColumn.setSeq(2);
		listColumn.setWidth(new LocaleString("8%"));
		listColumn.setShowStyle(1);
		return listColumn;
	}

	/**
	 * When DesignerPluginUtil.checkWorkflowInService returns false, neither the base handler nor
	 * the custom provider is set up.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
			return;
		}
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider((ListDataProvider) new ManageCenterListDataProviderImpl());
	}

	/**
	 * Data provider that reads process definitions through the repository service instead of the
	 * default query path, adding its own conditions to the provider's QFilter list.
	 */
	class ManageCenterListDataProviderImpl extends ListDataProvider {
		/**
		 * Holds the count and rows of the latest getData call; replaced at the start of each call.
		 */
		private QueryResult queryResult = new QueryResult();

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Sort expression chosen in the grid, passed unchanged to getProcessDefinitionData.
			String orderBy = this.getOrderByExpr();
			queryResult = new QueryResult();
			// getRealCount runs after the isLatestVersion and isOnlyShowAuditFlow filters below
			// are added. Its template, version and type filters join getQFilters before the data
			// query uses them.
			RepositoryService service = WorkflowManageCenterPlugin.this.getRepositoryService();
			FormShowParameter parameter = WorkflowManageCenterPlugin.this.getView().getFormShowParameter();
			// Launch param isLatestVersion restricts rows to versionstate newest; absent or false
			// leaves every version listed. isOnlyShowAuditFlow below does the same for the
			// AuditFlow type.
			if (parameter.getCustomParam("isLatestVersion") != null
					&& (Boolean) parameter.getCustomParam("isLatestVersion")) {
				QFilter qFilter = new QFilter("versionstate", "=", "newest");
				this.getQFilters().add(qFilter);
			}

			// 仅显示审批流
			if (parameter.getCustomParam("isOnlyShowAuditFlow") != null
					&& (Boolean) parameter.getCustomParam("isOnlyShowAuditFlow")) {
				QFilter qFilter = new QFilter("type", "=", "AuditFlow");
				this.getQFilters().add(qFilter);
			}

			queryResult.setDataCount(getRealCount());
			// start and limit come from the grid's paging; the repository applies them together
			// with the accumulated filters and ordering.
			DynamicObjectCollection c = service.getProcessDefinitionData(start, limit, this.getQFilters(), orderBy);
			queryResult.setCollection(c);
			return c;
		}

		@Override
		public int getRealCount() {
			// Excludes rows built on the freeflowdefaulttpl template and rows whose version is
			// testing.
			QFilter filter = new QFilter("template", "!=", "freeflowdefaulttpl")
					.and(new QFilter("version", "!=", "testing"));
			// Type condition chosen by isFromAuditFlow. Example: opened as the
			// wf_processdefinition list, only AuditFlow rows count; opened with another bill form
			// id, every type except NoCodeFlow counts.
			if (isFromAuditFlow()) {
				filter.and(new QFilter("type", "=", ModelType.AuditFlow.name()));
			} else {
				filter.and(new QFilter("type", "!=", ModelType.NoCodeFlow.name()));
			}
			addQFilters(filter);
			RepositoryService service = WorkflowManageCenterPlugin.this.getRepositoryService();
			// The service's long count is cast to int for the grid.
			return (int) service.getProcessDefinitionCount(this.getQFilters());
		}

		/**
		 * True when the launch parameter is not a ListShowParameter, or when its bill form id is
		 * wf_processdefinition.
		 */
		private boolean isFromAuditFlow() {
			FormShowParameter parameter = (FormShowParameter) WorkflowManageCenterPlugin.this.getView()
					.getFormShowParameter();
			if (parameter instanceof ListShowParameter) {
				return WF_PROCESSDEFINITION.equals(((ListShowParameter) parameter).getBillFormId());
			}
			return true;
		}

	}

	/**
	 * Sets the enable and disable buttons from the whole selection: all enabled leaves only
	 * disable clickable, all disabled leaves only enable clickable, a mix disables both, and an
	 * empty selection enables both.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		List<Long> processDefinitionIds = new ArrayList<Long>();
		if (rows != null && !rows.isEmpty()) {
			for (ListSelectedRow row : rows) {
				// Primary keys are read as Long process-definition ids.
				processDefinitionIds.add(((Long) row.getPrimaryKeyValue()).longValue());
			}
			RepositoryService service = getRepositoryService();
			if (service.isAllProcessDefinitionEnable(processDefinitionIds)) {
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "barenable" });
				this.getView().setEnable(Boolean.valueOf(true), new String[] { "bardisable" });
			} else if (service.isAllProcessDefinitionDisable(processDefinitionIds)) {
				this.getView().setEnable(Boolean.valueOf(true), new String[] { "barenable" });
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "bardisable" });
			} else {
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "barenable" });
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "bardisable" });
			}
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[] { "barenable", "bardisable" });
		}
	}

	/**
	 * Applied after an enable or disable completes: true (just suspended) makes enable clickable
	 * and disable not, false the reverse.
	 */
	private void reverseEnableAndDisable(boolean isProcessDefinitionSuspended) {
		if (isProcessDefinitionSuspended) {
			this.getView().setEnable(Boolean.valueOf(true), new String[] { BARENABLE });
			this.getView().setEnable(Boolean.valueOf(false), new String[] { BARDISABLE });
		} else {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { BARENABLE });
			this.getView().setEnable(Boolean.valueOf(true), new String[] { BARDISABLE });
		}
	}

	/**
	 * Acts only on Yes; any other answer closes the dialog with no change.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			switch (callBackId) {
			case DELETE_START_UP_CONDITION:
				this.deleteConditionalRule();
				break;
			default:
				this.enableOrDisableProcessDefinition(messageBoxClosedEvent);
				break;
			}
		}
	}

	private void enableOrDisableProcessDefinition(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Reads the ids cached by enableOrDisableConfirm: "101,102" becomes [101, 102]; each part
		// must parse as a Long.
		String ids = (String) this.getPageCache().get("processDefinitionIdArr");
		String[] idArr = ids.split(",");
		List<Long> processIds = new ArrayList<>(idArr.length);
		for (String id : idArr) {
			processIds.add(Long.valueOf(id));
		}
		try {
			RepositoryService service = ((WorkflowService) ServiceFactory.getService(WorkflowService.class))
					.getRepositoryService();
			// First confirm for enabling validates before acting. With no errors it activates at
			// once; otherwise the validation dialog opens with close callback
			// ENABLE_CALL_BACK_CONFIRM, closedCallBackForValidate asks again with
			// ENABLE_CALL_BACK, and that Yes comes back here through the else branch. The cached
			// ids are kept for that second pass.
			if (ENABLE_CALL_BACK_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
				List<ValidationError> result = getRepositoryService().validateProcesses(processIds);
				if (result == null || result.isEmpty()) {
					enableProcess(processIds, service, ENABLE_CALL_BACK);
				} else {
					DesignerModelUtil.showProcessValidateInfo(this, result, ENABLE_CALL_BACK_CONFIRM);
				}
			} else {
				// Reached for disable, or for enable confirmed after validation warnings;
				// enableProcess decides by the callback id.
				enableProcess(processIds, service, messageBoxClosedEvent.getCallBackId());
			}
		} catch (Exception e) {
			// A license-limit engine error opens the license notice form instead of a plain error
			// tip; error codes are compared case-insensitively.
			if ((e instanceof WFEngineException) && ((WFEngineException) e).getErrorCode() != null
					&& (WFErrorCode.licenseExceedLimitException().getCode())
							.equalsIgnoreCase(((WFEngineException) e).getErrorCode().getCode())) {
				FormShowParameter param = LicenseServiceHelper.buildNoticeFormShowParameter(e.getMessage(),
						new ArrayList<>(0));
				this.getView().showForm(param);
			} else {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败，原因：%s。", "WorkflowManageCenterPlugin_17", "bos-wf-formplugin", new Object[0]), e.getMessage()));
			}
			log.warn("启用或禁用流程失败！" + WfUtils.getExceptionStacktrace(e));
			// Cached ids are dropped on failure so a later confirm does not reuse them.
			this.getPageCache().remove("processDefinitionIdArr");
		}

	}

	/**
	 * actionId selects the operation: DISABLE_CALL_BACK suspends each definition, ENABLE_CALL_BACK
	 * activates each.
	 */
	private void enableProcess(List<Long> processIds, RepositoryService service, String actionId) {
		if (DISABLE_CALL_BACK.equals(actionId)) {
			for (Long id : processIds) {
				service.suspendProcessDefinitionById(id);
			}
			this.reverseEnableAndDisable(true);
		} else if (ENABLE_CALL_BACK.equals(actionId)) {
			for (Long id : processIds) {
				Long procDefId = id;

				ProcessConfigEntity processConfig = service.getProcessConfigByProcDefId(procDefId);
				// For an audit flow whose config has no start condition, disableOtherProcess is
				// called with its definition before that definition is activated.
				if (processConfig != null && WfUtils.isEmpty(processConfig.getStartCondition())
						&& ProcessType.AuditFlow.name().equals(processConfig.getProcessType())) {

					ProcessDefinitionEntity processDefinition = service.getProcessdefineById(procDefId);
					service.disableOtherProcess(processDefinition);
				}
				service.activateProcessDefinitionById(procDefId);
			}
			this.reverseEnableAndDisable(false);
		}
		// Refresh also clears the selection, so the button states set just above hold until the
		// next row click.
		this.refresh();
		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "WorkflowManageCenterPlugin_16", "bos-wf-formplugin", new Object[0]));
		// Events fire after the list is refreshed and success is shown; a failure inside them is
		// reported on its own and does not undo the status change.
		if (DISABLE_CALL_BACK.equals(actionId)) {
			this.fireAfterSuspendProcess(processIds, KEY_SCHEME);
		} else if (ENABLE_CALL_BACK.equals(actionId)) {
			this.fireAfterActivateProcess(processIds, KEY_SCHEME);
		}
		// Removing the cached ids ends the confirm chain started in enableOrDisableConfirm.
		this.getPageCache().remove("processDefinitionIdArr");
	}

	/**
	 * Second step of deleteStartUpCondition: reads the definition id, rule id and log text cached
	 * before the confirm, calls the management service's start-up rule update with that id, a null
	 * rule value, the true flag and the rule id, then writes an op log with the rule id and log
	 * text.
	 */
	private void deleteConditionalRule() {
		String condRuleId = (String) this.getPageCache().get("condRuleId");
		String logInfo = (String) this.getPageCache().get("logInfo");
		String procDefId = (String) this.getPageCache().get("procDefIdForDeleteCondRule");
		this.getManagementService().updateStartUpConditionalRule(Long.valueOf(procDefId), null, true, condRuleId);
		WfUtils.addOpLog("wf_conditionalrule", "deleteStartUpConditionalRule",
				new MultiLangEnumBridge("删除启动条件", "WorkflowManageCenterPlugin_18", "bos-wf-formplugin"),
				new MultiLangEnumBridge("条件规则ID: %1$s %2$s", "WorkflowManageCenterPlugin_19", "bos-wf-formplugin"),
				new Object[] { condRuleId, logInfo });
		this.refresh();
		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "WorkflowManageCenterPlugin_16", "bos-wf-formplugin", new Object[0]));
	}

	/**
	 * Every toolbar action is blocked while checkWorkflowInService fails; keys not listed are
	 * ignored.
	 */
	public void itemClick(ItemClickEvent evt) {
		if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
		case BARREFRESH:
			this.refresh();
			break;
		case BARENABLE:
			this.enableOrDisableConfirm(true);
			break;
		case BARDISABLE:
			this.enableOrDisableConfirm(false);
			break;
		case SETUPCOND:
			this.setUpStartUpCondition(key);
			break;
		case DELETECOND:
			this.deleteStartUpCondition(key);
			break;
		case PROCESSSALUTION:
			this.processDynamicSolutionConfig();
			break;
		case BARIMPORT:
			this.showImportForm();
			break;
		case BAREXPORT:
			this.exportScheme();
			break;
		case BARVALIDATE:
			this.validateProcess();
			break;
		case VIEW_MODIFICATION_RECORDS:
			this.viewModificationRecords();
			break;
		case COMPARE_VERSION_DIFFERENCES:
			this.compareVersionDifferences();
			break;
		case MODIFYSTRATEGY:
			this.showModifyStrategyPage();
			break;
		case BATCHMODIFYSTRATEGY:
			this.showBatchModifyStrategyWin();
			break;
		case SYNCTOIDE:
			this.syncToIDE();
			break;
		default:
			break;
		}
	}

	/**
	 * The permission item is checked before anything else; the selected ids go to
	 * validateProcesses and the result is shown in the validation dialog in every case that does
	 * not throw.
	 */
	private void validateProcess() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "47150e89000000ac")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("您没有流程的“校验”权限。", "WorkflowDesignerIDEPlugin_22", "bos-wf-formplugin", new Object[0]));
			return;
		}

		ListSelectedRowCollection rows = this.getSelectedRowList();
		// getSelectedRowList has already shown a tip and returned null when nothing is selected.
		if (rows != null) {
			try {
				List<Long> processIds = new ArrayList<Long>(rows.size());
				for (int i = 0; i < rows.size(); i++) {
					ListSelectedRow row = (ListSelectedRow) rows.get(i);
					Long id = (Long) row.getPrimaryKeyValue();
					processIds.add(id);
				}
				List<ValidationError> result = getRepositoryService().validateProcesses(processIds);
				DesignerModelUtil.showProcessValidateInfo(this, result);
			} catch (Exception e) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("校验失败，原因：%s。", "WorkflowManageCenterPlugin_23", "bos-wf-formplugin", new Object[0]), e.getMessage()));
				log.warn(WfUtils.getExceptionStacktrace(e));
			}
		}
	}

	/**
	 * Without the import permission the denial is shown and written to the op log with the current
	 * user id. With it, the import form opens modal, and its close callback id WF_SCHEMEIMPORT
	 * routes the result to closedCallBackForImportSchemes.
	 */
	private void showImportForm() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "4730fc9f000003ae")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“导入流程及方案”的权限。",
					"WorkflowManageCenterPlugin_20", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, BARIMPORT,
					new MultiLangEnumBridge("导入流程动态方案", "WorkflowManageCenterPlugin_77", "bos-wf-formplugin"),
					new MultiLangEnumBridge("用户“%s”没有“导入流程及方案”的权限。", "WorkflowManageCenterPlugin_78", "bos-wf-formplugin"),
					new Object[] { RequestContext.get().getCurrUserId() });
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(WF_SCHEMEIMPORT);
		parameter.setCaption(ResManager.loadKDString("导入流程及流程动态方案", "WorkflowManageCenterPlugin_62", "bos-wf-formplugin", new Object[0]));
		parameter.setCloseCallBack(new CloseCallBack(this, WF_SCHEMEIMPORT));
		this.getView().showForm(parameter);
	}

	/**
	 * First step of export. Only the first row's key names the file: key P001 with three rows
	 * selected suggests "P001(3)", one row suggests "P001". The suggestion goes to the file-name
	 * form as custom param key, and that form's result drives packedZipAndExportFile.
	 */
	private void exportScheme() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "4730fc9f000004ae")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“导出流程及方案”的权限。",
					"WorkflowManageCenterPlugin_21", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, BAREXPORT,
					new MultiLangEnumBridge("导出流程动态方案", "WorkflowManageCenterPlugin_79", "bos-wf-formplugin"),
					new MultiLangEnumBridge("用户“%s”没有“导出流程及方案”的权限。", "WorkflowManageCenterPlugin_80", "bos-wf-formplugin"),
					new Object[] { RequestContext.get().getCurrUserId() });
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows != null && !rows.isEmpty()) {
			String key;
			Long procdefId = (Long) ((ListSelectedRow) rows.get(0)).getPrimaryKeyValue();
			ProcessDefinitionEntity definitionEntity = getRepositoryService().getProcessdefineById(procdefId);
			key = definitionEntity.getKey();
			String fileName = "";
			if (rows.size() > 1) {
				int size = rows.size();
				fileName = String.format("%s(%s)", key, String.valueOf(size));
			} else {
				fileName = key;
			}

			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId(WF_MODIFYEXPORTFILENAME);
			parameter.setCaption(ResManager.loadKDString("导出流程及流程动态方案", "WorkflowManageCenterPlugin_24", "bos-wf-formplugin", new Object[0]));
			parameter.setCustomParam(FIELD_KEY, fileName);
			parameter.setCloseCallBack(new CloseCallBack(this, WF_MODIFYEXPORTFILENAME));
			this.getView().showForm(parameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "WorkflowManageCenterPlugin_22", "bos-wf-formplugin", new Object[0]));
		}
	}

	/**
	 * Needs exactly one selected row; otherwise StandardTips reports how many are selected.
	 */
	private void processDynamicSolutionConfig() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2NEU9PFQV")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“流程动态方案配置”的权限。",
					"WorkflowManageCenterPlugin_25", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, PROCESSSALUTION,
					new MultiLangEnumBridge("流程动态方案配置", "WorkflowManageCenterPlugin_75", "bos-wf-formplugin"),
					new MultiLangEnumBridge("用户“%s”没有“流程动态方案配置”的权限。",
							"WorkflowManageCenterPlugin_76", "bos-wf-formplugin"),
					new Object[] { RequestContext.get().getCurrUserId() });
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows != null && rows.size() == 1) {
			ListSelectedRow row = (ListSelectedRow) rows.get(0);
			Long id = (Long) row.getPrimaryKeyValue();
			this.openDynamicSchemeConfig(id);
		} else {
			// ListSelectedRowCollection is used as an ArrayList here, so its size is taken
			// directly; a null selection maps to 0.
			Integer integer = Optional.ofNullable(rows).map(ArrayList::size).orElseGet(() -> {
				return 0;
			});
			StandardTips.view(this.getView()).selectMultiRow(integer);
		}

	}

	/**
	 * Keeps one config page per definition: the page cache holds a JSON map from the id string to
	 * a page id. If that page still exists it is activated and sent to the client; otherwise the
	 * definition's type chooses the business-flow or audit-flow config page and the new page id is
	 * recorded.
	 */
	private void openDynamicSchemeConfig(Long id) {
		String ids = (String) this.getPageCache().get(OPENED_SCHEME_IDS);
		Map<String, String> idsMap = (Map) (ids != null ? (Map) SerializationUtils.fromJsonString(ids, Map.class)
				: new HashMap<>());
		String idStr = String.valueOf(id);
		String pageId = (String) idsMap.get(idStr);
		IFormView openedView = null;

		// The view lookup runs only when a page id was recorded; a closed page yields null and
		// falls through to opening a new one.
		if (pageId != null && (openedView = this.getView().getView(pageId)) != null) {
			openedView.activate();
			this.getView().sendFormAction(openedView);
			return;
		} else {
			try {
				// Only the type field is loaded, which is all the choice between the two config
				// pages needs.
				ProcessDefinitionEntity model = (ProcessDefinitionEntity) this.getRepositoryService()
						.findEntityById(id, WF_PROCESSDEFINITION, "type");
				if (ModelType.BizFlow.name().equals(model.getType())) {
					pageId = DesignerModelUtil.openBizFlowDynamicConfigScheme(this.getView(), id);
				} else {
					pageId = DesignerModelUtil.openAuditFlowDynamicConfigScheme(this.getView(), id);
				}
				idsMap.put(idStr, pageId);
				this.getPageCache().put(OPENED_SCHEME_IDS, SerializationUtils.toJsonString(idsMap));
			} catch (Exception e) {
				// Any failure while loading or opening is shown with its message and logged; the
				// map is left unchanged.
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("打开流程动态方案配置失败，原因：%s。", "WorkflowManageCenterPlugin_27", "bos-wf-formplugin", new Object[0]), e.getMessage()));
				this.log.warn(WfUtils.getExceptionStacktrace(e));
			}

		}
	}

	/**
	 * First step of rule deletion: checks permission, exactly one selected row and the user's
	 * rights over the definition's org, then caches what deleteConditionalRule needs and asks for
	 * confirmation.
	 */
	private void deleteStartUpCondition(String key) {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2IZTCBDVH")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“流程管理”的“删除启动条件”权限。",
					"WorkflowManageCenterPlugin_29", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, DELETECOND,
					new MultiLangEnumBridge("删除启动条件", "WorkflowManageCenterPlugin_73", "bos-wf-formplugin"),
					new MultiLangEnumBridge("用户“%s”没有删除启动条件的权限。", "WorkflowManageCenterPlugin_74", "bos-wf-formplugin"),
					new Object[] { RequestContext.get().getCurrUserId() });
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.size() != 1) {
			
			Integer integer = Optional.ofNullable(rows).map(ArrayList::size).orElseGet(() -> {
				return 0;
			});
			StandardTips.view(this.getView()).selectMultiRow(integer);
			return;
		}
		ListSelectedRow row = (ListSelectedRow) rows.get(0);
		Long procDefId = (Long) row.getPrimaryKeyValue();
		ProcessDefinitionEntity model = (ProcessDefinitionEntity) this.getRepositoryService().findEntityById(procDefId,
				WF_PROCESSDEFINITION, "type,orgunitid");
		if (!this.canDoOperation(model.getOrgUnitId())) {
			this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
			return;
		}
		// Business-flow definitions are not deleted here; a tip points the user to the set-up
		// start condition action.
		if (ModelType.BizFlow.name().equals(model.getType())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请通过“设置启动条件”功能删除业务流启动条件。",
							"WorkflowManageCenterPlugin_50", "bos-wf-formplugin", new Object[0]), Integer.valueOf(5000));
		} else {
			ProcessConfigEntity processConfig = this.getRepositoryService().getProcessConfigByProcDefId(procDefId);
			// The definition id is cached before the config check, so it is stored even when no
			// config exists.
			this.getPageCache().put(PROCDEFID_FOR_DELETE_CONDRULE, row.getPrimaryKeyValue().toString());
			if (processConfig == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("该流程没有启动条件，不能删除。", "WorkflowManageCenterPlugin_30", "bos-wf-formplugin", new Object[0]),
								Integer.valueOf(5000));
			} else {
				// Log text and rule id are cached for deleteConditionalRule; the Yes answer
				// reaches confirmCallBack under DELETE_START_UP_CONDITION.
				this.getPageCache().put("logInfo", String.format(ResManager.loadKDString("流程定义ID: %1$s 表达式或插件: %2$s",
						"WorkflowManageCenterPlugin_31", "bos-wf-formplugin", new Object[0]), processConfig.getProcDefId(),
						processConfig.getStartCondition()));
				this.getPageCache().put("condRuleId", WfUtils.idToString(processConfig.getCondRuleId()));
				this.getView().showConfirm(ResManager.loadKDString("确认要删除选中流程的启动条件吗？", "WorkflowManageCenterPlugin_32", "bos-wf-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_START_UP_CONDITION));
			}
		}
	}

	/**
	 * Business flows open bpm_startupcondition; other types open wf_conditionrule_update with the
	 * toolbar key as callback id. closedCallBack routes both callback ids to a list refresh.
	 */
	private void setUpStartUpCondition(String key) {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2HQEM=UOU")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“流程管理”的“设置启动条件”权限。",
					"WorkflowManageCenterPlugin_33", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, SETUPCOND,
					new MultiLangEnumBridge("设置启动条件", "WorkflowManageCenterPlugin_71", "bos-wf-formplugin"),
					new MultiLangEnumBridge("用户“%s”没有“设置启动条件”的权限。", "WorkflowManageCenterPlugin_72", "bos-wf-formplugin"),
					new Object[] { RequestContext.get().getCurrUserId() });
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows != null && rows.size() == 1) {
			ListSelectedRow row = (ListSelectedRow) rows.get(0);
			Long procDefId = (Long) row.getPrimaryKeyValue();
			ProcessDefinitionEntity model = (ProcessDefinitionEntity) this.getRepositoryService()
					.findEntityById(procDefId, WF_PROCESSDEFINITION, "type,orgunitid");
			if (!this.canDoOperation(model.getOrgUnitId())) {
				this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
				return;
			}
			if (ModelType.BizFlow.name().equals(model.getType())) {
				this.openBpmProcStartUpCondition(procDefId);
			} else {
				this.openProcessStartUpCondition(key, procDefId);
			}
		} else {
			Integer integer = Optional.ofNullable(rows).map(ArrayList::size).orElseGet(() -> {
				return 0;
			});
			StandardTips.view(this.getView()).selectMultiRow(integer);
		}

	}

	/**
	 * Passes the definition id, open type managecenter and the processStartUp rule type as custom
	 * params, and hides the form's title bar.
	 */
	private void openProcessStartUpCondition(String key, Long procDefId) {
		Map<String, Object> params = new HashMap<>();
		params.put(PROCESS_DEFINATION_ID, procDefId);
		params.put("openType", "managecenter");
		params.put("type", ConditionalRuleType.processStartUp.toString());
		FormShowParameter parameter = this.getShowParameter(key, "wf_conditionrule_update",
				ResManager.loadKDString("流程启动条件", "WorkflowManageCenterPlugin_34", "bos-wf-formplugin", new Object[0]), params);
		parameter.setShowTitle(false);
		this.getView().showForm(parameter);
	}

	private void openBpmProcStartUpCondition(Long procDefId) {
		FormShowParameter parameter = this.getShowParameter("bpm_startupcondition", "bpm_startupcondition",
				ResManager.loadKDString("流程启动条件", "WorkflowManageCenterPlugin_34", "bos-wf-formplugin", new Object[0]));
		parameter.setCustomParam(PROCESS_DEFINATION_ID, procDefId);
		this.getView().showForm(parameter);
	}

	/**
	 * Checks the enable or disable permission, keeps from the selection only the rows whose state
	 * would change, applies the org and mandatory start-condition checks, then caches those ids
	 * and asks for confirmation.
	 */
	private void enableOrDisableConfirm(boolean isEnable) {
		if (isEnable) {
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					this.getPermissionAppId(), WF_PROCESSDEFINITION, "4730fc5d000000ac")) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有流程的“启用”权限。",
						"WorkflowManageCenterPlugin_35", "bos-wf-formplugin", new Object[0]));
				WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION,
						BARENABLE, new MultiLangEnumBridge("流程启用", "WorkflowManageCenterPlugin_67", "bos-wf-formplugin"),
						new MultiLangEnumBridge("用户“%s”没有“启用”流程的权限。", "WorkflowManageCenterPlugin_68", "bos-wf-formplugin"),
						new Object[] { RequestContext.get().getCurrUserId() });
				return;
			}
		} else {
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					this.getPermissionAppId(), WF_PROCESSDEFINITION, "47160c2b000000ac")) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有“禁用”的权限。",
						"WorkflowManageCenterPlugin_36", "bos-wf-formplugin", new Object[0]));
				WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION,
						BARDISABLE, new MultiLangEnumBridge("流程禁用", "WorkflowManageCenterPlugin_69", "bos-wf-formplugin"),
						new MultiLangEnumBridge("用户“%s”没有“禁用”流程的权限。", "WorkflowManageCenterPlugin_70", "bos-wf-formplugin"),
						new Object[] { RequestContext.get().getCurrUserId() });
				return;
			}
		}

		ListSelectedRowCollection rows = this.getSelectedRowList();
		if (rows != null) {
			RepositoryService service = getRepositoryService();
			int count = rows.size();
			List<Long> defs = new ArrayList<>(count);
			List<Long> ids = new ArrayList<>(count);
			StringBuilder idSB = new StringBuilder();
			for (int i = 0; i < count; i++) {
				Long id = (Long) ((ListSelectedRow) rows.get(i)).getPrimaryKeyValue();
				ids.add(id);
				boolean isProcessDefinitionSuspended = service.isProcessDefinitionSuspended(id);
				// Keeps rows where the action changes state: enabling a suspended definition or
				// disabling an active one. Example: enabling with 101 suspended and 102 active
				// appends only "101,"; when enabling, defs collects the same ids for the
				// start-condition check.
				if (!((!isEnable || !isProcessDefinitionSuspended) && (isEnable || isProcessDefinitionSuspended))) {
					idSB.append(id).append(',');
					if (isEnable) {
						defs.add(id);
					}
				}
			}

			// 判断流程所属组织是否在管辖组织范围内
			if (WfConfigurationUtil.isFilterDataByOrg()) {
				// Checked against all selected ids, not only those kept above. Keys of
				// out-of-scope rows are joined with a leading comma, e.g. ",P1,P2", so a length
				// above 1 means at least one failed and substring(1) gives "P1,P2".
				QFilter qFs = new QFilter("id", "in", ids);
				DynamicObjectCollection col = QueryServiceHelper.query("wf_processdefinition", "orgunitid,key",
						new QFilter[] { qFs });
				if (col != null && !col.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (DynamicObject dyn : col) {
						Long orgId = dyn.getLong("orgunitid");
						String key = dyn.getString("key");
						if (!this.canDoOperation(orgId)) {
							sb.append(",").append(key);
						}
					}
					if (sb.length() > 1) {
						getView().showErrorNotification(String.format(ResManager.loadKDString("编码【%s】的“所属组织”不在您的管辖组织范围内，不能进行操作。", "WorkflowManageCenterPlugin_84", "bos-wf-formplugin", new Object[0]), sb.substring(1)));
						return;
					}
				}
			}

			// Only when enabling and the configuration demands a start condition: configs of the
			// kept definitions that allow start are read, and one with an empty start condition
			// stops the whole action. For event-started configs it blocks only when an event
			// number is also set.
			if (defs != null && !defs.isEmpty() && WfConfigurationUtil.isMustStartupCondition()) {
				QFilter[] qfs = new QFilter[] { new QFilter("procdefid", "in", defs),
						new QFilter("allowstart", "=", true) };
				String fields = String.format("%s,%s,%s", "startcondition", "starttype", "eventnumber");
				DynamicObjectCollection col = QueryServiceHelper.query("wf_processconfig", fields, qfs);
				if (col != null && !col.isEmpty()) {
					for (DynamicObject dyn : col) {
						boolean flag = WfUtils.isEmpty(dyn.getString("startcondition"));
						if ("event".equals(dyn.getString("starttype"))) {
							flag = flag && WfUtils.isNotEmpty(dyn.getString("eventnumber"));
						}
						if (flag) {
							this.getView().showTipNotification(ResManager.loadKDString("存在启动条件为空的流程，必须设置启动条件才能启用流程。",
									"WorkflowManageCenterPlugin_54", "bos-wf-formplugin", new Object[0]));
							
							return;
						}
					}
				}
			}
			
			// The trailing comma is trimmed before caching, so "101,102," becomes "101,102"; when
			// no row would change state the user is told there is nothing to enable or disable.
			String idStr = idSB.toString();
			if (idStr != null && idStr.length() > 0) {
				this.getPageCache().put(PROCESS_DEFINITION_ID_ARRAY, idStr.substring(0, idStr.length() - 1));
				if (isEnable) {
					this.getView().showConfirm(
							ResManager.loadKDString("确定要启用?", "WorkflowManageCenterPlugin_37", "bos-wf-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener(ENABLE_CALL_BACK_CONFIRM));
				} else {
					this.getView().showConfirm(ResManager.loadKDString("确定要禁用?", "WorkflowManageCenterPlugin_38", "bos-wf-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener(DISABLE_CALL_BACK));
				}
			} else {
				String message = isEnable
						? ResManager.loadKDString("启用", "WorkflowManageCenterPlugin_39", "bos-wf-formplugin", new Object[0])
						: ResManager.loadKDString("禁用", "WorkflowManageCenterPlugin_40", "bos-wf-formplugin", new Object[0]);
				this.getView().showMessage(String.format(ResManager.loadKDString("没有可%s的记录。", "WorkflowManageCenterPlugin_41", "bos-wf-formplugin", new Object[0]), message));
			}
		}
	}

	/**
	 * Returns null after showing a tip when nothing is selected, so callers need only a null
	 * check.
	 */
	private ListSelectedRowCollection getSelectedRowList() {
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		
		if (rows == null || rows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "WorkflowManageCenterPlugin_43", "bos-wf-formplugin", new Object[0]));
			return null;
		}
		return rows;
	}

	/**
	 * Selection is cleared before reloading, so no row stays selected after the list refreshes.
	 */
	private void refresh() {
		IListView view = ((IListView) this.getView());
		view.clearSelection();
		view.refresh();
	}

	/**
	 * Looked up from ServiceFactory on each call rather than held in a field; getManagementService
	 * below works the same way.
	 */
	private RepositoryService getRepositoryService() {
		return ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getRepositoryService();
	}

	private ManagementService getManagementService() {
		return ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
	}

	/**
	 * The overloads layer caption and custom params onto the same base parameter built by
	 * getShowParameter.
	 */
	protected void showForm(String key, String formId) {
		this.getView().showForm(this.getShowParameter(key, formId));
	}

	protected void showForm(String key, String formId, String caption) {
		this.getView().showForm(this.getShowParameter(key, formId, caption));
	}

	protected void showForm(String key, String formId, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId, params);
		this.getView().showForm(parameter);
	}

	protected void showForm(String key, String formId, String caption, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId, caption, params);
		this.getView().showForm(parameter);
	}

	/**
	 * Base for every overload: a modal form whose close callback carries key as its action id,
	 * which closedCallBack uses for routing.
	 */
	private FormShowParameter getShowParameter(String key, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}

	private FormShowParameter getShowParameter(String key, String formId, String caption) {
		FormShowParameter parameter = this.getShowParameter(key, formId);
		parameter.setCaption(caption);
		return parameter;
	}

	private FormShowParameter getShowParameter(String key, String formId, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId);
		// The caller's map is handed to setCustomParams as the form's custom params.
		parameter.setCustomParams(params);
		return parameter;
	}

	private FormShowParameter getShowParameter(String key, String formId, String caption, Map<String, Object> params) {
		FormShowParameter parameter = this.getShowParameter(key, formId, caption);
		parameter.setCustomParams(params);
		return parameter;
	}

	/**
	 * Drops page-cache entries when the page closes: the cached rule id, the maps of opened scheme
	 * and modification-log pages, and the tree-node filter.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		this.getPageCache().remove(CONDRULEID);
		this.getPageCache().remove(OPENED_SCHEME_IDS);
		this.getPageCache().remove(OPENED_MODEL_MODIFY_LOG_IDS);
		// 删除树形结构的条件
		this.getPageCache().remove("treeNodeFilter");
	}

	/**
	 * Does nothing when the view is not a list view.
	 */
	public void clearSelectData() {
		if (this.getView() instanceof IListView) {
			IListView view = (IListView) this.getView();
			view.clearSelection();
		}
	}

	/**
	 * Link clicks need the dynamic-scheme permission; without it the click is cancelled. A
	 * non-empty ignoreHyperLink cache entry also cancels it, and a click in the key column opens
	 * the focused row's scheme config and cancels the default link action.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2NEU9PFQV")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“流程动态方案配置”的权限。",
					"WorkflowManageCenterPlugin_25", "bos-wf-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
			// Returns before the base handler runs and without cancelling the click.
			return;
		}
		super.billListHyperLinkClick(args);
		if (WfUtils.isNotEmpty(this.getPageCache().get("ignoreHyperLink"))) {
			args.setCancel(true);
			return;
		}
		HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
		if (FIELD_KEY.equals(evt.getFieldName())) {
			this.openDynamicSchemeConfig((Long) ((IListView) this.getView()).getFocusRowPkId());
			args.setCancel(true);
			return;
		}

	}

	/**
	 * Routes child-page results by the action id given to each CloseCallBack: import form, export
	 * file-name form, validation dialog during enabling, both start-condition forms, and the sync
	 * job form.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		switch (e.getActionId()) {
		case WF_SCHEMEIMPORT:
			this.closedCallBackForImportSchemes(e);
			break;
		case WF_MODIFYEXPORTFILENAME:
			this.packedZipAndExportFile(e);
			break;
		case ENABLE_CALL_BACK_CONFIRM:
			this.closedCallBackForValidate(e);
			break;
		case SETUPCOND:
		case "bpm_startupcondition":
			this.closedCallBackForStartupCondition(e);
			break;
		case "taskcloseback":
			this.taskClosedCallBack(e);
			break;
		default:
			break;
		}
	}


	/**
	 * Reads the sync job's result: the returned data is a map whose taskinfo entry holds TaskInfo
	 * JSON. Only an ended task whose data JSON has success equal to false shows an error; an empty
	 * taskinfo returns silently, and the remaining cases, including non-map return data, reach the
	 * success tip.
	 */
	@SuppressWarnings("unchecked")
	private void taskClosedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			String taskInfoStr = (String) data.get("taskinfo");
			if (WfUtils.isEmpty(taskInfoStr)) {
				this.log.debug("taskinfo is empty!");
				return ;
			}
			TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
			if (taskInfo.isTaskEnd()) {
				Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
				if (Boolean.FALSE.equals(result.get("success"))) {
					String errormsg = (String) result.get("errormsg");
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败，原因：“%s”。", "BatchSettingUtil_1", "bos-wf-engine", new Object[0]), errormsg));
					return;
				}
			}
		} else {
			log.debug("returnData is null!");
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "WorkflowManageCenterPlugin_83", "bos-wf-formplugin", new Object[0]));
	}

	private void closedCallBackForStartupCondition(ClosedCallBackEvent e) {
		refresh();
	}

	/**
	 * Turns the import form's result into rows for the validation dialog: one for newly created
	 * processes, one for overwritten ones, then any validation results, and fires the import event
	 * for the imported ids. Null return data skips all of that; the list is reloaded in every
	 * case.
	 */
	@SuppressWarnings("unchecked")
	private void closedCallBackForImportSchemes(ClosedCallBackEvent e) {
		Object data = e.getReturnData();
		if (data != null) {
			Map<String, Object> returnData = (Map<String, Object>) data;
			List<Long> processDefinitionIds;
			if ((Boolean) returnData.get("isSuccess")) {
				StringBuilder createImportKeys = new StringBuilder();
				StringBuilder coverImportKeys = new StringBuilder();
				StringBuilder createImportName = new StringBuilder();
				StringBuilder coverImportName = new StringBuilder();

				// importType maps a process key to CREATE or COVER, and other types are ignored.
				// Example: {A: CREATE, B: CREATE, C: COVER} builds "A,B," and "C,".
				Map<String, Object> importTypeMap = (Map<String, Object>) returnData.get("importType");
				if (importTypeMap != null && !importTypeMap.isEmpty()) {
					for (Map.Entry<String, Object> entry : importTypeMap.entrySet()) {
						String key = entry.getKey();
						ImportType importType = (ImportType) entry.getValue();
						if (ImportType.CREATE == importType) {
							createImportKeys.append(key).append(',');
						} else if (ImportType.COVER == importType) {
							coverImportKeys.append(key).append(',');
						}
					}
				}

				// importName has the same shape keyed by process name; the entry value decides
				// which name list each name joins.
				Map<String, Object> importNameMap = (Map<String, Object>) returnData.get("importName");
				if (importNameMap != null && !importNameMap.isEmpty()) {
					for (Map.Entry<String, Object> entry : importNameMap.entrySet()) {
						String key = entry.getKey();
						ImportType importType = (ImportType) entry.getValue();
						if (ImportType.CREATE == importType) {
							createImportName.append(key).append(',');
						} else if (ImportType.COVER == importType) {
							coverImportName.append(key).append(',');
						}
					}
				}

				List<ValidationError> validationErrors = new ArrayList<>();
				// The trailing comma is cut off, so "A,B," becomes "A,B", used as the description
				// and inside the info text; the joined names become the title.
				if (!WfUtils.isEmpty(createImportKeys.toString())) {
					String wfNanme = WfUtils.isEmpty(createImportName.toString()) ? ""
							: createImportName.substring(0, createImportName.length() - 1);
					String wfNumber = WfUtils.isEmpty(createImportKeys.toString()) ? ""
							: createImportKeys.substring(0, createImportKeys.length() - 1);
					ValidationError createInfos = new ValidationError();
					createInfos.setTitle(wfNanme);
					createInfos.setDefaultDescription(wfNumber);
					createInfos.setObjName(ResManager.loadKDString("流程", "WorkflowManageCenterPlugin_85", "bos-wf-formplugin", new Object[0]));
					createInfos.setInfo(String
							.format(ResManager.loadKDString("流程：[%s]新建导入成功，默认为禁用，需手动启用", "WorkflowManageCenterPlugin_51", "bos-wf-formplugin", new Object[0]), wfNumber));
					validationErrors.add(createInfos);
				}

				if (!WfUtils.isEmpty(coverImportKeys.toString())) {
					String wfName = WfUtils.isEmpty(coverImportName.toString()) ? ""
							: coverImportName.substring(0, coverImportName.length() - 1);
					String wfNumber = WfUtils.isEmpty(coverImportKeys.toString()) ? ""
							: coverImportKeys.substring(0, coverImportKeys.length() - 1);
					ValidationError coverInfos = new ValidationError();
					coverInfos.setTitle(wfName);
					coverInfos.setDefaultDescription(wfNumber);
					coverInfos.setObjName(ResManager.loadKDString("流程", "WorkflowManageCenterPlugin_85", "bos-wf-formplugin", new Object[0]));
					coverInfos.setInfo(String
							.format(ResManager.loadKDString("流程：[%s]覆盖导入成功", "WorkflowManageCenterPlugin_52", "bos-wf-formplugin", new Object[0]), wfNumber));
					validationErrors.add(coverInfos);
				}

				// validateResults arrives as a JSON list of ValidationError and is appended after
				// the create and cover rows.
				Object strResults = returnData.get("validateResults");
				if (null != strResults) {
					List<ValidationError> validateResults = SerializationUtils
							.fromJsonStringToList(strResults.toString(), ValidationError.class);
					validationErrors.addAll(validateResults);
				}

				DesignerModelUtil.showProcessValidateInfo(this, validationErrors);
				processDefinitionIds = (List<Long>) returnData.get("processDefinitionIds");
				if (WfUtils.isNotEmptyForCollection(processDefinitionIds)) {
					fireAfterImportSchemes(processDefinitionIds, KEY_SCHEME);
				}
			} else {
				// On failure the whole return map's string form is shown as the error.
				this.getView().showErrorNotification(data.toString());
				((IListView) this.getView()).refresh();
			}
		}
		((IListView) this.getView()).refresh();
	}

	/**
	 * Second step of export; a null return means the file-name form closed without a name. Each
	 * selected definition's export DeployFile becomes one entry in a zip inside a per-call folder
	 * under user.home/APPDOWNLOAD/workflow0, the zip is saved to the temp file cache and opened by
	 * URL, and the folder is then deleted.
	 */
	private void packedZipAndExportFile(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		String filename = (String) closedCallBackEvent.getReturnData();
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		StringBuilder logStr = new StringBuilder();
		String path = System.getProperty("user.home") + File.separator + "APPDOWNLOAD" + File.separator
				+ "workflow0";
		// The current time in milliseconds names a fresh subfolder for each export.
		String localPath = FilenameUtils.normalize(path + File.separator + WfUtils.now().getTime());
		File localFile = new File(localPath);
		if (!localFile.exists()) {
			localFile.mkdirs();
		}
		String zipFilename = String.format("%s.zip", filename);
		// Only the final name segment of the checked path is used, so the zip is created directly
		// in that folder even if the entered file name contains separators.
		String fullPath = WfUtils.checkPath(localPath + File.separator + zipFilename);
		File zipFile = new File(localFile, FilenameUtils.getName(fullPath));
		List<Long> processDefinitionIds = new ArrayList<Long>(rows.size());
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));) {
			Iterator<ListSelectedRow> iterator = rows.iterator();

			while (iterator.hasNext()) {
				ListSelectedRow row = iterator.next();

				long id = ((Long) row.getPrimaryKeyValue()).longValue();
				DeployFile deployFile = getRepositoryService().getExportScheme(id);

				// A definition without export content stops the export with an error tip, and
				// nothing is downloaded.
				if (deployFile == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("导出流程动态方案的信息不能为空。", "WorkflowManageCenterPlugin_47", "bos-wf-formplugin",
							new Object[0]));
					return;
				}
				DeployFile df = deployFile;
				String content = df.getFileContent();
				// The file content is written into the entry as UTF-8 bytes.
				try (BufferedInputStream in = new BufferedInputStream(
						new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));) {
					String fileName = df.getFileName();
					ZipEntry entry = new ZipEntry(fileName);
					// 8 is ZipEntry.DEFLATED, so entries are compressed.
					entry.setMethod(8);
					out.putNextEntry(entry);
					int n = 0;
					byte[] buf = new byte[1024];

					// Copied in 1024-byte chunks until read returns -1.
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} catch (Exception e) {
					log.warn(WfUtils.getExceptionStacktrace(e));
					// A failure writing any entry aborts the whole export as a download-failed
					// KDException.
					throw new KDException(e, BosErrorCode.downloadFailed,
							new Object[] { String.format("Error:%s. sql:%s", e.getMessage(), "exportSchemes") });
				}
				// Log text lists entries as name(id), each followed by 、, and the last separator
				// is dropped after the loop; two entries give "A(1)、B(2)".
				logStr.append(deployFile.getFileName()).append('(').append(id).append(")、");
				processDefinitionIds.add(Long.valueOf(id));
			}
			logStr.deleteCharAt(logStr.length() - 1);
		} catch (IOException e) {
			// An I/O error on the zip removes the folder before being rethrown unchecked.
			if (localFile.exists()) {
				this.deleteFile(localFile);
			}
			throw new RuntimeException(e);
		}
		String downloadFile = WfUtils.checkPath(localPath + File.separator + zipFilename);

		try (FileInputStream in = new FileInputStream(new File(localFile, FilenameUtils.getName(downloadFile)));) {
			// The zip is copied into the platform temp file cache, which returns a URL; opening it
			// gives the user the download.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFilename, in, 5000);
			this.getView().openUrl(url);
		
		} catch (FileNotFoundException e) {
			this.getView().showErrorNotification(e.getMessage());
		} catch (IOException e) {
			this.getView().showErrorNotification(e.getMessage());
			this.log.error(WfUtils.getExceptionStacktrace(e));
		} finally {
			// The local folder is deleted whether or not the upload succeeded.
			if (localFile.exists()) {
				this.deleteFile(localFile);
			}
		}

		this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "WorkflowManageCenterPlugin_48", "bos-wf-formplugin", new Object[0]), Integer.valueOf(5000));
		fireAfterExportSchemes(processDefinitionIds, KEY_SCHEME);
		// The op log records how many rows were selected and the name(id) list built during
		// zipping.
		WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, BAREXPORT,
				new MultiLangEnumBridge("导出流程及方案", "WorkflowManageCenterPlugin_49", "bos-wf-formplugin"),
				new MultiLangEnumBridge("共导出%1$s个流程(及方案)：%2$s", "WorkflowManageCenterPlugin_90", "bos-wf-formplugin"),
				new Object[] { rows.size(), logStr.toString() });
	}

	/**
	 * Reached when the validation dialog opened during enabling closes; asks once more, and Yes
	 * sends ENABLE_CALL_BACK through confirmCallBack to activate the ids still in the cache.
	 */
	private void closedCallBackForValidate(ClosedCallBackEvent closedCallBackEvent) {
		this.getView().showConfirm(ResManager.loadKDString("校验出异常信息，是否确认启用？", "WorkflowManageCenterPlugin_53", "bos-wf-formplugin", new Object[0]),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(ENABLE_CALL_BACK));
	}

	/**
	 * Deletes a file, or a directory tree depth-first with children before the directory itself.
	 * Failed deletes are only logged at debug level, so a folder that still holds files remains.
	 */
	private void deleteFile(File file) {
		try {
			if (!file.isDirectory()) {
				if (!file.delete()) {
					log.debug("file delete failed! " + file.getCanonicalPath());
				}
			} else if (file.isDirectory()) {
				File[] fileList = file.listFiles();

				for (int i = 0; i < fileList.length; ++i) {
					File delfile = fileList[i];
					if (!delfile.isDirectory()) {
						if (!delfile.delete()) {
							log.debug("file delete failed! " + delfile.getCanonicalPath());
						}
					} else if (delfile.isDirectory()) {
						this.deleteFile(fileList[i]);
					}
				}

				if (!file.delete()) {
					log.debug("file delete failed! " + file.getCanonicalPath());
				}
			}
		} catch (IOException e) {
			this.log.error("delete error:" + WfUtils.getExceptionStacktrace(e));
		}
	}

	private void showModifyStrategyPage() {

	}

	private void showBatchModifyStrategyWin() {

	}

	/**
	 * Same one-page-per-definition reuse as openDynamicSchemeConfig, keyed in
	 * OPENED_MODEL_MODIFY_LOG_IDS: the wf_modelmodifylog list opens in a tab with the definition
	 * id as custom param procdefid, and its page id is recorded after showForm.
	 */
	private void viewModificationRecords() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "47150e89000000ac")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“属性变更记录”的“查询”权限。",
					"WorkflowManageCenterPlugin_60", "bos-wf-formplugin", new Object[0]));
			return;
		}

		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.size() != 1) {
			Integer integer = Optional.ofNullable(rows).map(ArrayList::size).orElseGet(() -> {
				return 0;
			});
			StandardTips.view(this.getView()).selectMultiRow(integer);
			return;
		}
		ListSelectedRow row = (ListSelectedRow) rows.get(0);
		Long id = (Long) row.getPrimaryKeyValue();
		String ids = (String) this.getPageCache().get(OPENED_MODEL_MODIFY_LOG_IDS);
		Map<String, String> idsMap = (Map) (ids != null ? (Map) SerializationUtils.fromJsonString(ids, Map.class)
				: new HashMap<>());
		String idStr = String.valueOf(id);
		String pageId = (String) idsMap.get(idStr);
		IFormView openedView = this.getView().getView(pageId);
		if (pageId != null && openedView != null) {
			openedView.activate();
			this.getView().sendFormAction(openedView);
		} else {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("wf_modelmodifylog");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.setCustomParam("procdefid", id);
			// The later setShowType call is the one that takes effect, so the page opens as
			// MainNewTabPage.
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
			idsMap.put(idStr, parameter.getPageId());
			this.getPageCache().put(OPENED_MODEL_MODIFY_LOG_IDS, SerializationUtils.toJsonString(idsMap));
		}

	}

	/**
	 * Mirrors viewModificationRecords with OPENED_VERSION_DIFF_IDS and the wf_version_diff form,
	 * which receives procDefId and parentPage manageCenter.
	 */
	private void compareVersionDifferences() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "47150e89000000ac")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“版本差异对比”的“查询”权限。",
					"WorkflowManageCenterPlugin_61", "bos-wf-formplugin", new Object[0]));
			return;
		}

		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.size() != 1) {
			Integer integer = Optional.ofNullable(rows).map(ArrayList::size).orElseGet(() -> {
				return 0;
			});
			StandardTips.view(this.getView()).selectMultiRow(integer);
			return;
		}
		ListSelectedRow row = (ListSelectedRow) rows.get(0);
		Long id = (Long) row.getPrimaryKeyValue();
		String ids = (String) this.getPageCache().get(OPENED_VERSION_DIFF_IDS);
		Map<String, String> idsMap = (Map) (ids != null ? (Map) SerializationUtils.fromJsonString(ids, Map.class)
				: new HashMap<>());
		String idStr = String.valueOf(id);
		String pageId = (String) idsMap.get(idStr);
		IFormView openedView = this.getView().getView(pageId);
		if (pageId != null && openedView != null) {
			openedView.activate();
			this.getView().sendFormAction(openedView);
		} else {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("wf_version_diff");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.setCustomParam("procDefId", id);
			parameter.setCustomParam("parentPage", "manageCenter");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
			idsMap.put(idStr, parameter.getPageId());
			this.getPageCache().put(OPENED_VERSION_DIFF_IDS, SerializationUtils.toJsonString(idsMap));
		}

	}

	/**
	 * Hides pexit on every load. For a language other than zh_CN, the modification-query button is
	 * hidden unless multi-language logs are enabled, and sync-to-IDE is hidden unless other
	 * languages are enabled.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		PluginUtil.setControlInvisible(this.getView(), "pexit");
		if (!Lang.zh_CN.equals(RequestContext.get().getLang())) {

			if (!WfConfigurationUtil.isEnableShowMutiLangLog()) {
				getView().setVisible(Boolean.FALSE, new String[] { QUERYMODIFICATION });
			}
			if (!WfConfigurationUtil.isEnableOtherLang()) {
				this.getView().setVisible(Boolean.FALSE, new String[] { SYNCTOIDE });
			}
		}

	}
	
	/**
	 * When WfAdminUtil.controlBtnByAdmin returns true for the current user, import, export and
	 * barentrust are disabled.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//管理员按钮控制
		long userId = Long.parseLong(RequestContext.get().getUserId());
		if(WfAdminUtil.controlBtnByAdmin(userId)){
			this.getView().setEnable(Boolean.valueOf(false), new String[] {BARIMPORT,BAREXPORT,"barentrust"});
		}
	}

	/**
	 * 判断当前用户是否可对所属组织的流程进行操作
	 * 
	 * @param orgId 所属组织,orgunitid
	 */
	private boolean canDoOperation(Long orgId) {
		// Result comes from WfAdminUtil.canDoOperation for the current user and the given org id.
		boolean ret = true;
		long userId = Long.parseLong(RequestContext.get().getUserId());
		if (!WfAdminUtil.canDoOperation(userId, orgId)) {
			return false;
		}
		return ret;
	}

	/**
	 * Permission checks in this class use the app id that ProcessInstancePluginUtil derives from
	 * the view.
	 */
	private String getPermissionAppId() {
		return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
	}
	
	/*
	 * 流程禁用事件
	 */
	private void fireAfterSuspendProcess(List<Long> processIds, String scene) {
		// Wraps the suspended ids in an AfterSuspendProcessEvent and fires it through the view's
		// FormViewPluginProxy so other plugins on this view can react; an exception is logged and
		// shown, and the suspension stays in effect.
		try {
			CustomEventArgs evt = new AfterSuspendProcessEvent(this.getView(),scene,"afterSuspendProcess",null ,processIds );
			FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
			proxy.fireCustomEvent(evt);
		} catch (Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
			getView().showErrorNotification((String.format(ResManager.loadKDString("流程禁用事件触发失败，原因：%s。", "WorkflowManageCenterPlugin_63", "bos-wf-formplugin", new Object[0]), e.getMessage())));
		}
	}
	
	
	/*
	 * 流程启用事件
	 */
	private void fireAfterActivateProcess(List<Long> processIds, String scene) {
		// Same pattern as the suspend event, carrying the activated ids.
		try {
			CustomEventArgs evt = new AfterActivateProcessEvent(this.getView(),scene,"afterActivateProcess",null,processIds );
			FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
			proxy.fireCustomEvent(evt);
		} catch (Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("流程启用事件触发失败，原因：%s。", "WorkflowManageCenterPlugin_64", "bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
	}
	/**
	 * 流程方案导出事件
	 * @param processDefinitionIds 流程ID列表
	 * @param scene 场景
	 */
	private void fireAfterExportSchemes(List<Long> processDefinitionIds, String scene) {
		// Same pattern, carrying the ids written into the export zip.
		try {
			CustomEventArgs evt = new AfterExportSchemesEvent(this.getView(),scene,"afterExportSchemes",null,processDefinitionIds);
			FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
			proxy.fireCustomEvent(evt);
		} catch (Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("流程方案导出事件触发失败，原因：%s。", "WorkflowManageCenterPlugin_65", "bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
	}

	/**
	 * 流程方案导入事件
	 * @param processDefinitionIds 流程ID列表
	 * @param scene 场景
	 */
	private void fireAfterImportSchemes(List<Long> processDefinitionIds, String scene) {
		// Same pattern, carrying the ids returned by the import form.
		try {
			CustomEventArgs evt = new AfterImportSchemesEvent(this.getView(),scene,"afterImportSchemes",null,processDefinitionIds);
			FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
			proxy.fireCustomEvent(evt);
		} catch (Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("触发流程方案导入事件失败，原因：%s。", "WorkflowManageCenterPlugin_66", "bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
	}

	/**
	 * The sync op log is written before the selection is checked. Rows are keyed by getNumber; two
	 * selected rows with the same number stop the sync with a tip, so at most one version per
	 * process is sent.
	 */
	private void syncToIDE() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2NEU9PFQV")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“流程动态方案配置”的权限。",
					"WorkflowManageCenterPlugin_25", "bos-wf-formplugin", new Object[0]));
			WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, SYNCTOIDE,
					new MultiLangEnumBridge("同步至设计中心", "WorkflowDynamicConfigSchemePlugin_39", "bos-wf-formplugin"),
					new MultiLangEnumBridge("用户“%s”没有“流程动态方案配置”的权限。",
							"WorkflowManageCenterPlugin_76", "bos-wf-formplugin"),
					new Object[] { RequestContext.get().getCurrUserId() });
			return;
		}
		WfUtils.addOpLogByAppId(this.getView().getFormShowParameter().getAppId(), WF_PROCESSDEFINITION, SYNCTOIDE,
				new MultiLangEnumBridge("同步至设计中心", "WorkflowDynamicConfigSchemePlugin_39", "bos-wf-formplugin"),
				new MultiLangEnumBridge("同步至设计中心", "WorkflowDynamicConfigSchemePlugin_39", "bos-wf-formplugin"),
				new Object[] {});
		ListSelectedRowCollection rows = this.getSelectedRowList();
		if (rows == null) {
			return;
		}
		Set<String> set = new HashSet<>(rows.size());
		List<Object> list = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			if (set.contains(row.getNumber())) {
				this.getView().showTipNotification(ResManager.loadKDString("同一流程一次只能选择一个版本同步至设计中心。",
						"WorkflowManageCenterPlugin_82", "bos-wf-formplugin", new Object[0]));
				return;
			} else {
				set.add(row.getNumber());
				list.add(row.getPrimaryKeyValue());
			}
		}
		dispatchJobFormInfo(list);
	}

	/**
	 * Runs SynchronizeToIDEBatchSettingTask as a realtime job under the current user, with the
	 * selected primary keys as the processDefinition param and a random UUID as job id. The
	 * progress form's close callback taskcloseback leads to taskClosedCallBack.
	 */
	private void dispatchJobFormInfo(List<Object> list) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("wf");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setName(ResManager.loadKDString("同步至设计中心", "WorkflowDynamicConfigSchemePlugin_39", "bos-wf-formplugin", new Object[0]));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(SynchronizeToIDEBatchSettingTask.class.getCanonicalName());
		Map<String, Object> params = new HashMap<>();
		params.put("processDefinition", list);
		jobInfo.setParams(params);

		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");

		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(ResManager.loadKDString("同步至设计中心", "WorkflowDynamicConfigSchemePlugin_39", "bos-wf-formplugin", new Object[0]));
		jobFormInfo.setCloseCallBack(closeCallBack);
		// 在后台执行
		jobFormInfo.setCanBackground(true);
		// 允许终止
		jobFormInfo.setCanStop(true);
		// 点击实现
		jobFormInfo.setClickClassName(ProcessInfoInitializeTaskClick.class.getCanonicalName());
		JobForm.dispatch(jobFormInfo, this.getView());
	}

}
