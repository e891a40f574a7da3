/*
 * Shows a bill relation graph in the workflow designer control and lets the user switch to a
 * single process flowchart and back. A "relation_graph" flag in the page cache records which mode
 * is active. The refresh, goback and designer-init paths read this flag to choose between building
 * the relation graph here and deferring to the parent flowchart plugin. Graph data comes from one
 * of three init plugins picked by getGraphInitPlugin. It is turned into JSON when it has a root
 * cell, and into BPMN XML otherwise, before being passed to the designer. Stacked node data and
 * other state are shared through the page cache, and most of it is removed in beforeClosed.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphCell;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpm.monitor.plugin.billrelation.BOTPBillRelationGraphInitPlugin;
import kd.bos.workflow.bpm.monitor.plugin.billrelation.BizFlowBillRelationGraphInitPlugin;
import kd.bos.workflow.bpm.monitor.plugin.billrelation.CustomBillRelationGraphInitPlugin;
import kd.bos.workflow.bpm.monitor.plugin.billrelation.IBillRelationGraphInitPlugin;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.WorkflowViewBPMFlowchartPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 * BPM流程查看上下游单据关系图插件
 *
 */
public class BpmFlowViewBillRelationGraphPlugin extends WorkflowViewBPMFlowchartPlugin
		implements IWorkflowDesigner, TabSelectListener {

	private static final String KEY_ID = "id";
	private static final String KEY_RELATION_GRAPH = "relation_graph";
	private static final String KEY_LAYOUT_HORIZONTAL = "horizontal";
	private static final String KEY_STACKEDNODEIDS = "stackedNodeIds";
	private static final String KEY_SELECTED_BUSINESSKEY = "selectedBusinessKey";
	private static final String KEY_SELECTED_ENTITYNUMBER = "selectedEntityNumber";
	private static final String PROCINSTID = "procinstid";
	private static final String TOOLBAR = "toolbarap";
	private static final String BTN_CLOSE = "close";
	private static final String BTN_REFRESH = "refresh";
	private static final String BTN_GOBACK = "goback";
	private static final String TAB = "tabap";
	private static final String TAB_CUSTOMRELATION = "customrelationtab";
	private static final String FORMID_CUSTOMRELATION = "bpm_customrelation";
	private static final String PAGEID_CUSTOMRELATION = "customRelationPageId";
	private static final String WORKFLOW_DESIGNER = "workflowdesigner";

	/**
	 * Used to record the stack traces of failed graph loads.
	 */
	private Log log = LogFactory.getLog(getClass());

	@Override
	public void initialize() {
		super.initialize();
		// Without this registration, itemClick never sees the refresh and goback toolbar keys.
		addItemClickListeners(TOOLBAR);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl(TAB);
		// Tab selection drives the lazy creation of the custom relation page in tabSelected.
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Sets the layout default first, then marks relation mode, then caches the caller's
		// parameters. getGraphInitPlugin reads "billCards" from the cache, so whether it was
		// cached here decides which init plugin later builds the graph.
		initConfigParams();
		setIsRelationGraph(true);
		cacheParamDatas();
	}

	/**
	 * 缓存参数传递的数据
	 */
	private void cacheParamDatas() {
		cacheCustomBillCards();
		cacheSelectedRowData();
	}

	/**
	 * 缓存自定义的单据卡片集合
	 */
	private void cacheCustomBillCards() {
		String datas = (String)this.getView().getFormShowParameter().getCustomParam("billCards");
		// A missing or empty parameter leaves the cache untouched, so getGraphInitPlugin falls
		// through to the BOTP or biz flow plugin.
		if (WfUtils.isNotEmpty(datas))
			this.getPageCache().put("billCards", datas);
	}

	/**
	 * 单据列表中选中的行数据
	 */
	private void cacheSelectedRowData() {
		String rowData = (String)this.getView().getFormShowParameter().getCustomParam("selectedRowData");
		if (WfUtils.isNotEmpty(rowData))
			this.getPageCache().put("selectedRowData", rowData);
	}

	/**
	 * 缓存界面的配置信息
	 */
	private void initConfigParams() {
		Map<String, String> config = new HashMap<>(2);
		config.put(KEY_LAYOUT_HORIZONTAL, "true");
		// Puts the whole map into the page cache at once, so the horizontal layout starts as
		// "true".
		this.getPageCache().put(config);
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Keys other than refresh and goback, such as close, are handled by the parent plugin.
		switch (key) {
			case BTN_REFRESH:
				refresh();
				break;
			case BTN_GOBACK:
				goback();
				break;
			default:
				super.itemClick(evt);
				break;
		}
	}

	/**
	 * 切换画布布局
	 *
	 * @param param
	 */
	private void switchLayout(Map<String, Object> param) {
		// Only a real Boolean TRUE counts, so a missing value or the string "true" caches "false"
		// and selects the vertical layout.
		boolean horizontal = Boolean.TRUE.equals(param.get(KEY_LAYOUT_HORIZONTAL));
		if(horizontal) {
			this.getPageCache().put(KEY_LAYOUT_HORIZONTAL, "true");
		}
		else {
			this.getPageCache().put(KEY_LAYOUT_HORIZONTAL, "false");
		}
		// Re-renders with the new layout, then tells the designer to hide its blocking overlay
		// with block=false.
		refresh();

		Map<String,Object> params = new HashMap<>();
		params.put("block",false);
		this.getDesigner().notify("showBlock",params,this.getView());
	}

	/**
	 * 从流程图界面返回单据关系图
	 */
	private void goback() {
		// Returning from a flowchart restores the process instance id cached under "id". When
		// nothing is cached, the field is cleared, which makes getGraphInitPlugin pick the BOTP
		// plugin on reload.
		this.getDesigner().cleanRecordsState();
		this.hideNodeDetailPanel();
		setIsRelationGraph(true);
		String procInstId = this.getPageCache().get(KEY_ID);
		if (procInstId != null)
			this.getModel().setValue(PROCINSTID, Long.valueOf(procInstId));
		else
			this.getModel().setValue(PROCINSTID, null);
		this.getView().setVisible(false, BUTTONS);
		this.getView().setVisible(false, BTN_GOBACK, "barprecomputator", "viewbillrelation", "barviewapprovalrecord");
		this.reloadBillRelationGraph();
	}

	/**
	 * 刷新画布数据,也可用于刷新单据关系图数据
	 */
	private void refresh() {
		// Relation mode reloads the graph. Any other value, including a missing flag, refreshes
		// the flowchart through the parent.
		String isRelation = this.getPageCache().get(KEY_RELATION_GRAPH);
		if("true".equals(isRelation)) {
			this.reloadBillRelationGraph();
			this.hideNodeDetailPanel();
		} else {
			super.refreshPage();
		}
	}

	/**
	 * 重新加载单据关系图数据
	 */
	private void reloadBillRelationGraph() {
		WorkflowDesigner designer = this.getDesigner();
		Map<String, Object> params = new HashMap<>();
		// The reload parameters mirror the initial load: the current process instance from the
		// model, plus the billId, entityNumber and permStrategy passed by the opener.
		params.put("procInstId", this.getModel().getValue(PROCINSTID));
		FormShowParameter parameter = this.getView().getFormShowParameter();
		params.put("billId", parameter.getCustomParam("billId"));
		params.put("entityNumber", parameter.getCustomParam("entityNumber"));
		params.put("permStrategy", parameter.getCustomParam("permStrategy"));
		try {
			IBillRelationGraphInitPlugin initPlugin = this.getGraphInitPlugin(params);
			BillRelationGraphData graphData = initPlugin.getRefreshedGraphData(this.getView(), params);
			if(graphData != null) {
				Map<String, Object> initData = getInitData(graphData);
				// The current time is added to the init data on each reload, so every open call
				// gets a fresh "time" value.
				initData.put("time", String.valueOf(WfUtils.now().getTime()));
				designer.open("WorkflowModel", initData);
			}
		} catch (Exception e) {
			// A failed reload leaves the designer as it was and shows the error to the user.
			showLoadErrorNotification(e);
		}
	}

	/**
	 * 展示加载单据关系数据发生异常的提示信息
	 *
	 * @param e
	 */
	private void showLoadErrorNotification(Exception e) {
		// Business exceptions show their own message. Any other exception gets a generic localized
		// message. Both kinds are logged.
		if(e instanceof KDBizException)
			this.getView().showErrorNotification(e.getMessage());
		else
			this.getView().showErrorNotification(ResManager.loadKDString("计算上下游单据关系失败，暂不支持当前业务场景。", "BpmFlowViewBillRelationGraphPlugin_7", "bos-wf-formplugin", new Object[0]));
		log.error(WfUtils.getExceptionStacktrace(e));
	}

	/**
	 * 获取设计器
	 */
	private WorkflowDesigner getDesigner() {
		return getControl(WORKFLOW_DESIGNER);
	}

	/**
	 * 设计器初始化后渲染数据
	 */
	@Override
	public void afterLoadInitData(Map<String, Object> params) {
		// Unlike reload, failures here are only logged and no notification is shown.
		try {
			IBillRelationGraphInitPlugin initPlugin = this.getGraphInitPlugin(params);
			BillRelationGraphData graphData = initPlugin.getIntegratedGraphData(this.getView(), params);
			if(graphData != null) {
				Map<String, Object> initData = getInitData(graphData);
				initData.put("time", String.valueOf(WfUtils.now().getTime()));
				this.getDesigner().open("WorkflowModel", initData);
			}
		} catch(Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 缓存堆叠的节点的对应的单据标识
	 * @param businessKeysMap
	 */
	private void cacheStackedBillInfo(Map<String, List<String>> businessKeysMap) {
		// Builds the cache layout: "stackedNodeIds" holds the JSON set of node ids, and each node
		// gets its own key. For example, node "n1" with bills ["100","101"] is stored under
		// "stackedBillIds.n1" as ["100","101"].
		Set<String> nodeIds = businessKeysMap.keySet();
		this.getPageCache().put(KEY_STACKEDNODEIDS, SerializationUtils.toJsonString(nodeIds));
		Map<String, String> cacheMap = new HashMap<>(businessKeysMap.size());
		for(Map.Entry<String, List<String>> entry : businessKeysMap.entrySet()) {
			String nodeId = entry.getKey();
			String key = getStackedNodeIdCacheKey(nodeId);
			List<String> billIds = entry.getValue();
			cacheMap.put(key, SerializationUtils.toJsonString(billIds));
		}
		this.getPageCache().put(cacheMap);
	}

	/**
	 * 获取堆叠的缓存的Key
	 * @param nodeId
	 * @return
	 */
	private String getStackedNodeIdCacheKey(String nodeId) {
		// For example, nodeId "n1" yields "stackedBillIds.n1".
		return String.format("%s.%s", "stackedBillIds", nodeId);
	}

	/**
	 * 清除堆叠的单据信息
	 */
	private void removeStackedBillInfo() {
		String nodeIdStr = this.getPageCache().get(KEY_STACKEDNODEIDS);
		// When no stacked ids were cached, there are no per-node keys to remove.
		if(nodeIdStr == null) return;
		@SuppressWarnings("rawtypes")
		Set<String> nodeIds = (Set)SerializationUtils.fromJsonString(nodeIdStr, Set.class);
		List<String> keys = new ArrayList<>(nodeIds.size());
		for(String nodeId : nodeIds) {
			String key = getStackedNodeIdCacheKey(nodeId);
			keys.add(key);
		}
		this.getPageCache().batchRemove(keys);
	}

	@Override
	public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
		// Stores "true" only when the showButtons parameter is the string "true"; any other value
		// stores "false".
		getPageCache().put("showAdminButtons","true".equals(params.get("showButtons")) ? "true":"false");
		String isRelation = this.getPageCache().get(KEY_RELATION_GRAPH);
		// Only an explicit "false" hands over to the flowchart. A missing flag builds the relation
		// graph, which is the reverse of refresh, where a missing flag goes to the parent.
		if("false".equals(isRelation)) {
			return super.getDesignerInitData(params);
		}
		this.getView().setVisible(true, BTN_REFRESH, BTN_CLOSE);
		try {
			IBillRelationGraphInitPlugin initPlugin = this.getGraphInitPlugin(params);
			BillRelationGraphData graphData = initPlugin.getInitGraphData(this.getView(), params);
			return getInitData(graphData);
		} catch (Exception e) {
			showLoadErrorNotification(e);
		}
		// After a load error, an empty biz flow model with process id bill_circulaterelation is
		// returned so the designer still opens.
		return getInitData(BizFlowGraphUtil.createBpmnModel(ModelType.BizFlow.name(), "bill_circulaterelation"));
	}

	/**
	 * 获取单据关系图数据
	 *
	 * @param graphData
	 * @return
	 */
	private Map<String, Object> getInitData(BillRelationGraphData graphData) {
		// Null data produces a tip and an empty model instead of an error.
		if(graphData == null) {
			BpmnModel bpmnModel = BizFlowGraphUtil.createBpmnModel(ModelType.BizFlow.name(), "bill_circulaterelation");
			this.getView().showTipNotification(ResManager.loadKDString("该流程暂无单据关系数据。", "BpmFlowViewBillRelationGraphPlugin_8", "bos-wf-formplugin", new Object[0]));
			return getInitData(bpmnModel);
		}

		if(WfUtils.isNotEmpty(graphData.getTip()))
			this.getView().showTipNotification(graphData.getTip());

		// Stacked bill ids are cached before the output format is chosen, so both the JSON and XML
		// paths have them.
		cacheStackedBillInfo(graphData.getBusinessKeysMap());

		// A root cell takes precedence; the BPMN model is used only when there is no root.
		if(graphData.getGraphRoot() != null) {
			return getInitJsonData(graphData.getGraphRoot());
		}

		return getInitData(graphData.getBpmnModel());
	}

	/**
	 * 获取单据关系图json格式数据
	 *
	 * @param graphRoot
	 * @return
	 */
	private Map<String, Object> getInitJsonData(BillRelationGraphCell graphRoot) {
		JSONObject jsonData = new JSONObject();
		jsonData.put("time", String.valueOf(WfUtils.now().getTime()));
		// The root cell is placed under "root" and then serialized, together with "time", into the
		// "graph_json" string.
		jsonData.put("root", graphRoot);
		Map<String, Object> data = new HashMap<>();
		data.put("graph_json", SerializationUtils.toJsonString(jsonData));
		data.put("flowType", ModelType.BizFlow.name());
		data.put("isBillRelationGraph", true);
		return data;
	}

	/**
	 * 获取单据关系图原型模型数据
	 *
	 * @param bpmnModel
	 * @return
	 */
	private Map<String, Object> getInitData(BpmnModel bpmnModel) {
		GraphCodecContext context = new GraphCodecContext(bpmnModel);
		// The flag is set on the context and read back below as isBillRelationGraph.
		context.setBillRelation(true);

		Map<String, Object> data = new HashMap<>();
		Node node = GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context);

		// Looks up the Object element whose process_id is bill_circulaterelation. The time
		// attribute is added only when that lookup returns an Element.
		String path = String.format("/mxGraphModel/root/mxCell/Object[@process_id=\"%s\"]", "bill_circulaterelation");
		Node propNode = node.getDocument().getRootElement().selectSingleNode(path);
		if(propNode instanceof Element)
			((Element)propNode).addAttribute("time" , String.valueOf(WfUtils.now().getTime()));

		data.put("graph_xml", node.asXML());
		data.put("flowType", ModelType.BizFlow.name());
		data.put("isBillRelationGraph", context.isBillRelation());
		return data;
	}

	@Override
	public void updateProcInstId(String procInstId, Map<String, Object> data) {
		// Switches to flowchart mode for the chosen instance and shows goback, so the user can
		// return through goback().
		setIsRelationGraph(false);
		this.getModel().setValue(PROCINSTID, procInstId);
		this.getView().setVisible(true, BTN_GOBACK);
		super.refreshPage();
	}

	@Override
	public void handleCustomEvent(String type, Map<String, Object> param) {
		// Only "switchLayout" is handled; other event types are ignored and not passed to the
		// parent.
		if("switchLayout".equals(type)) {
			switchLayout(param);
		}
	}

	/**
	 * 隐藏节点非详细信息相关的Panel
	 */
	private void hideNodeDetailPanel() {
		// Expects BpmBillRelationGraphHandlerPlugin to be registered on the same view, because its
		// plugin instance is looked up by canonical class name and cast.
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
		BpmBillRelationGraphHandlerPlugin handlerPlugin = (BpmBillRelationGraphHandlerPlugin)pluginProxy.getPlugin(BpmBillRelationGraphHandlerPlugin.class.getCanonicalName());
		handlerPlugin.hideNodeDetailPanel();
	}

	/**
	 * 展示节点对应单据的详细信息与审批记录
	 */
	public void showNodeDetailInfo(String procInstId, String activityInstId, String entityNumber, String businessKey) {
		// Passes true as the last argument to the inherited update method.
		this.updateBillSummaryAndApprovalRecored(procInstId, activityInstId, entityNumber, businessKey, true);
	}

	public void dynamicSetControlKey(String approvalRecordKey,String billSummaryPanel)
	{
		// Overwrites the inherited control keys used when showing the approval record and bill
		// summary.
		this.approvalRecordKey=approvalRecordKey;
		this.billSummaryPanel=billSummaryPanel;
	}

	/**
	 * 设置当前是否为单据关系图模式
	 *
	 * @param isRelationGraph
	 */
	private void setIsRelationGraph(boolean isRelationGraph) {
		this.getPageCache().put(KEY_RELATION_GRAPH, isRelationGraph ? "true" : "false");
	}

	@Override
	protected void switchButtonVisibility(Long procInstId) {
		super.switchButtonVisibility(procInstId);
		// 从单据查看流程图时，隐藏这些按钮
		if(this.getView().getFormShowParameter().getCustomParam("billId") != null) {
			this.getView().setVisible(false, BUTTONS);
		}
	}

	public void tabSelected(TabSelectEvent evt) {
		String key = evt.getTabKey();
		// Only the custom relation tab triggers loading; other tabs need no action.
		if(TAB_CUSTOMRELATION.equals(key)) {
			loadCustomRelationPage();
		}
	}

	/**
	 * 加载自定义数据关联页面
	 */
	private void loadCustomRelationPage() {
		String pageId = this.getPageCache().get(PAGEID_CUSTOMRELATION);
		// The form is created once; later selections reuse the cached page id. The entity number
		// and business key come from the selection keys in the page cache.
		if(pageId == null) {
			Map<String, Object> params = new HashMap<>();
			FormShowParameter parameter = this.getView().getFormShowParameter();
			params.put("entityNumber", this.getPageCache().get(KEY_SELECTED_ENTITYNUMBER));
			params.put("businessKey", this.getPageCache().get(KEY_SELECTED_BUSINESSKEY));

			params.put("permStrategy", parameter.getCustomParam("permStrategy"));
			pageId = this.showFormInContainer(FORMID_CUSTOMRELATION, TAB_CUSTOMRELATION, params);
			this.getPageCache().put(PAGEID_CUSTOMRELATION, pageId);
		}
	}

	/**
	 * 获取单据关系图初始化插件
	 *
	 * @return
	 */
	private IBillRelationGraphInitPlugin getGraphInitPlugin(Map<String, Object> params) {
		// Selection order: cached bill cards use the custom plugin, a missing or empty procInstId
		// uses BOTP, and everything else uses the biz flow plugin.
		String datas = (String)this.getPageCache().get("billCards");
		if (WfUtils.isNotEmpty(datas))
			return new CustomBillRelationGraphInitPlugin();
		String procInstId = (String)params.get("procInstId");
		if(WfUtils.isEmpty(procInstId))
			return new BOTPBillRelationGraphInitPlugin();
		return new BizFlowBillRelationGraphInitPlugin();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Removes the mode, id, layout, custom page and card entries, along with the per-node
		// stacked bill keys.
		this.getPageCache().remove(KEY_ID);
		this.getPageCache().remove(KEY_RELATION_GRAPH);
		this.getPageCache().remove(KEY_LAYOUT_HORIZONTAL);
		this.getPageCache().remove(PAGEID_CUSTOMRELATION);
		this.getPageCache().remove("billCards");
		this.removeStackedBillInfo();
	}

}
