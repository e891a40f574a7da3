/*
 * Business-flow designer plugin that builds the stencil palette and keeps process-level start
 * items in step with the diagram. initStencils groups stencil configs by category, hides some of
 * them depending on the environment or configuration, and emits one panel per non-empty category
 * using the layout builders below. A "reload" page-cache flag marks the process node "node_1" as
 * changed: correlation-cell removal and property edits on node_1 set it, isNodeChanged reports it
 * for the "Diagram" type, and showing the diagram configuration or closing the form clears it.
 * Cell removal runs in two steps: beforeRemoveCells copies each correlation cell's entity number
 * onto the cell, and afterRemoveCells uses it to drop the cell id from the matching start item.
 */
package kd.bos.workflow.bpm.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.ISupportDesignerModelChange;
import kd.bos.workflow.design.plugin.WorkflowDesignerIDEPlugin;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class BizFlowDesignerIDEPlugin extends WorkflowDesignerIDEPlugin implements ISupportDesignerModelChange {

	/**
	 * Page-cache key for the process-node reload flag; the flag is set when its value is "true".
	 */
	private static final String PROCESS_CONFIG_RELOAD = "reload";


	@Override
	protected void initStencils(JSONArray stencils, JSONArray confPanels, List<StencilConfig> configs, Set<String> types) {
		String category = null;
		List<StencilConfig> cfgs = null;

		// A LinkedHashMap keeps the categories in the order they first appear in configs, and each
		// list keeps the input order.
		Map<String, List<StencilConfig>> classfiedConfigs = new LinkedHashMap<String, List<StencilConfig>>(8);
		for (StencilConfig config : configs) {
			// In an OEM environment the RPA task stencil is moved into the HiddenControl category
			// and made invisible.
			if ("RPATask".equals(config.getId()) && DevVerifyServiceHelper.isOEMEnv()){
				config.setCategory("HiddenControl");
				config.setVisible(Boolean.FALSE);
			}
			//隐藏补偿活动、补偿边界事件
			if ("BoundaryCompensateEvent".equals(config.getId()) || "CompensateTask".equals(config.getId())) {
				this.hideCompensateTaskConfig(config);
			}
			//按分组分类
			category = config.getCategory();
			cfgs = classfiedConfigs.get(category);
			if (cfgs == null) {
				cfgs = new ArrayList<StencilConfig>(8);
				classfiedConfigs.put(category, cfgs);
			}
			cfgs.add(config);
		}

		Map.Entry<String, List<StencilConfig>> entry;
		for (Iterator<Map.Entry<String, List<StencilConfig>>> it = classfiedConfigs.entrySet().iterator(); it.hasNext();) {
			entry = it.next();
			category = entry.getKey();
			JSONObject categoryPanel = getCategoryJSON(category);

			cfgs = entry.getValue();
			JSONArray items = new JSONArray();
			// The base class overload fills items for this category; a category that yields no
			// items gets no panel in stencils.
			initStencils(category, items, confPanels, types, cfgs);
			if (items.isEmpty()) {
				continue;
			}
			categoryPanel.put("items", items);
			stencils.add(categoryPanel);
		}
	}
	
	/**
	 * Only bizflow stencils are changed; any other config, or a null one, is left as it is. When
	 * the configuration does not ask to hide them, the compensation stencils are shown under
	 * EventMessageControl.
	 */
	private void hideCompensateTaskConfig(StencilConfig config) {
		if (config == null || !"bizflow".equals(config.getBaseType())) {
			return;
		}
		//通过配置项控制是否隐藏补偿活动和补偿边界事件
		if (WfConfigurationUtil.isHideCompensateTaskConfig()) {
			config.setCategory("HiddenControl");
			config.setVisible(false);
		} else {
			config.setCategory("EventMessageControl");
			config.setVisible(true);
		}
	}
	
	private JSONObject getCategoryJSON(String category) {
		JSONObject categoryPanel = new JSONObject();
		categoryPanel.put("type", "flexpanel");
		// The panel id is the category with "_category" appended, e.g.
		// "EventMessageControl_category".
		categoryPanel.put("id", String.format("%s_category", category));
		JSONObject text = new JSONObject();
		setLocaleProperties(text, category);
		categoryPanel.put("text", text);
		JSONObject style = new JSONObject();
		JSONObject border = new JSONObject();
		border.put("t", "1px_solid_#e5e5e5");
		style.put("b", border);
		categoryPanel.put("s", style);
		categoryPanel.put("wr", Boolean.TRUE);
		categoryPanel.put("gr", "1");
		categoryPanel.put("dr", "row");
		return categoryPanel;
	}

	@Override
	protected JSONObject getStencilJSON(String type, String name, String imgPath) {
		JSONObject stencil = new JSONObject();
		
		JSONObject width = new JSONObject();
		setLocaleProperties(width, "50%");
		stencil.put("w", width);
		
		JSONObject style = new JSONObject();
		JSONObject padding = new JSONObject();
		padding.put("b", "12px");
		padding.put("t", "12px");
		style.put("m", padding);
		stencil.put("s", style);
		stencil.put("ai", "center");
		stencil.put("jc", "center");
		stencil.put("id", String.format("%s_panel", type));
		JSONObject text = new JSONObject();
		setLocaleProperties(text, name);
		stencil.put("text", text);
		stencil.put("wr", Boolean.FALSE);
		stencil.put("sk", "0");
		stencil.put("type", "flexpanel");
		stencil.put("dr", "column");
		stencil.put("items", getStencilItems(type, name, imgPath));
		return stencil;
	}
	
	@Override
	protected JSONArray getStencilItems(String type, String name, String imgPath) {
		// Two children: the image panel first, then a label whose id comes from
		// DesignerModelUtil.getStencilLabelKey.
		JSONArray items = new JSONArray();
		items.add(this.getStencilImagePanel(type, name, imgPath));
		JSONObject label = new JSONObject();
		
		label.put("showStyle", 0);
		JSONObject caption = new JSONObject();
		setLocaleProperties(caption, name);
		label.put("caption", caption);
		label.put("id", DesignerModelUtil.getStencilLabelKey(type));
		// The same caption object is used for both caption and text.
		label.put("text", caption);
		label.put("type", "label");
		label.put("text-align", "center");
		label.put("gr", "0");
		label.put("sk", "0");
		JSONObject lableWidth = new JSONObject();
		setLocaleProperties(lableWidth, "50px");
		label.put("w", lableWidth);
		label.put("atw", "true");
		JSONObject style = new JSONObject();
		JSONObject padding = new JSONObject();
		padding.put("t", "8px");
		style.put("p", padding);
		label.put("s", style);
		items.add(label);
		return items;
	}
	
	/**
	 * Builds a flex panel with id "<type>_imgpanel" holding a single image whose key is imgPath
	 * and whose id comes from DesignerModelUtil.getStencilImageKey; width, height and text are
	 * reassigned to new objects for the image.
	 */
	private JSONObject getStencilImagePanel(String type, String name, String imgPath) {
		JSONObject imagePanel = new JSONObject();
		imagePanel.put("bc", "#e3ebff");
		
		JSONObject width = new JSONObject();
		setLocaleProperties(width, "32px");
		imagePanel.put("w", width);
		
		JSONObject height = new JSONObject();
		setLocaleProperties(height, "32px");
		imagePanel.put("h", height);
		
		JSONObject style = new JSONObject();
		JSONObject padding = new JSONObject();
		padding.put("b", "12px");
		style.put("m", padding);
		imagePanel.put("s", style);
		
		imagePanel.put("rd", "16px");
		imagePanel.put("ai", "center");
		imagePanel.put("jc", "center");
		imagePanel.put("id", String.format("%s_imgpanel", type));
		JSONObject text = new JSONObject();
		setLocaleProperties(text, name);
		imagePanel.put("text", text);
		imagePanel.put("wr", Boolean.FALSE);
		imagePanel.put("sk", Boolean.FALSE);
		imagePanel.put("type", "flexpanel");
		imagePanel.put("dr", "column");
		
		JSONObject image = new JSONObject();
		image.put("showStyle", 0);
		width = new JSONObject();
		setLocaleProperties(width, "24px");
		image.put("w", width);
		image.put("imageKey", imgPath);
		image.put("clickable", Boolean.TRUE);
		height = new JSONObject();
		setLocaleProperties(height, "24px");
		image.put("h", height);
		image.put("id", DesignerModelUtil.getStencilImageKey(type));
		text = new JSONObject();
		setLocaleProperties(text, name);
		image.put("text", text);
		image.put("type", "image");
		JSONArray items = new JSONArray();
		items.add(image);
		imagePanel.put("items", items);
		return imagePanel;
	}

	protected JSONObject createStencilPairPanel(String panelId) {
		JSONObject pairPanel = super.createStencilPairPanel(panelId);
		// Takes the base pair panel and drops only its "ai" entry.
		pairPanel.remove("ai");
		return pairPanel;
	}
	
	protected String showNodeConfigure(String formId, String targetKey, String itemId, String type, String nodeTplNumber) {
		String pageId = super.showNodeConfigure(formId, targetKey, itemId, type, nodeTplNumber);
		// Opening the diagram configuration clears the reload flag, so isNodeChanged stops forcing
		// a reload until node_1 changes again.
		if ("Diagram".equals(type)) {
			this.getPageCache().remove(PROCESS_CONFIG_RELOAD);
		}
		return pageId;
	}

	@Override
	protected boolean isNodeChanged(String type, String itemId, String nodeId) {
		//流程配置有变更时，重新加载流程图配置
		boolean reload = "true".equals(this.getPageCache().get(PROCESS_CONFIG_RELOAD));
		// For "Diagram" a set flag alone counts as a change; every other type defers to the base
		// class.
		return ("Diagram".equals(type) && reload) || super.isNodeChanged(type, itemId, nodeId);
	}

	@Override
	public void beforeRemoveCells(List<GraphCell> cells) {
		// Only start-item correlation stencils are handled, and their entity number is read from
		// the graph model's copy of the cell by resource id.
		GraphModel graphModel = this.getGraphModel();
		for (GraphCell cell : cells) {
			if (BizFlowPluginUtil.isStartItemCorrelationStencil(cell.getStencil().getId())) {
				//从graphModel中取实体编码，供删除后使用
				Map<String, Object> properties = graphModel.getGraphCell(cell.getResourceId()).getProperties();
				cell.getProperties().put("entityNumber", properties.get("entityNumber"));
			}
		}
		
	}
	
	@Override
	public void afterRemoveCells(List<GraphCell> cells) {
		// "node_1" is the process node, the same id isProcessNode checks.
		GraphCell process = this.getGraphModel().getGraphCell("node_1");
		Map<String, Object> properties = process.getProperties();
		List<Map<String, Object>> startItems = (List<Map<String, Object>>) properties.get("startItems");
		// With no start items there is nothing to clean up, and only the base handling runs.
		if (startItems == null) {
			log.debug("startItems is null!");
			super.afterRemoveCells(cells);
			return;
		}
		boolean hasCorrelationStencil = false;
		for (GraphCell cell : cells) {
			if (BizFlowPluginUtil.isStartItemCorrelationStencil(cell.getStencil().getId())) {
				hasCorrelationStencil = true;
				String entityNumber = (String) cell.getProperties().get("entityNumber");
				// Matches by the entity number that beforeRemoveCells copied onto the cell; the
				// start item itself is keyed "entitynumber".
				Map<String, Object> startItem = BizFlowPluginUtil.getStartItemByEntityNumber(startItems, entityNumber);
				if (startItem == null) {
					log.debug(String.format("startItem is null! cellId: %s", cell.getResourceId() ));
					continue;
				}
				String nodeIds = (String) startItem.get("nodeid");
				// E.g. nodeid "n2 n5 n7" with cell n5 removed becomes "n2 n7"; removing the last
				// id leaves "", and the whole start item is then deleted.
				nodeIds = removeNodeId(nodeIds, cell.getResourceId());
				if("".equals(nodeIds.trim())) {
					BizFlowPluginUtil.deleteListItem(startItems, "entitynumber", entityNumber);
				}else {
					startItem.put("nodeid", nodeIds);
				}
			}
		}
		// The flag is set whenever a correlation stencil was among the removed cells, even if none
		// of them matched a start item.
		if (hasCorrelationStencil) {
			setProcessConfigNeedReload();
		}
		super.afterRemoveCells(cells);
		
	}

	/**
	 * Removes one id from a whitespace-separated id list. Null or empty input returns the list
	 * unchanged, a single token becomes "" when it equals nodeId, and the result is trimmed.
	 */
	private String removeNodeId(String nodeIds, String nodeId) {
		if (WfUtils.isEmpty(nodeIds) || WfUtils.isEmpty(nodeId)) {
			return nodeIds;
		}
		String [] ids = nodeIds.split("\\s+");
		int size = ids.length;
		if (size <= 1) {
			return nodeIds.trim().equals(nodeId) ? "" : nodeIds;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < size; i++) {
			String id = ids[i];
			// Leading whitespace makes split yield an empty first token, which is skipped here.
			if ("".equals(id.trim())) {
				continue;
			}
			if (id.equals(nodeId)) {
				continue;
			}
			builder.append(id);
			// When the last token is the removed one a trailing space can remain, which the final
			// trim drops.
			if (i < size - 1) {
				builder.append(' ');
			}
		}
		return builder.toString().trim();
	}
	
	@Override
	public void afterInsertCells(GraphCell cell) {
		super.afterInsertCells(cell);
	}


	@Override
	public void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
		super.afterInsertCells(edge, sourceId, target, type);
	}
	private void setProcessConfigNeedReload() {
		this.getPageCache().put(PROCESS_CONFIG_RELOAD, "true");
	}

	@Override
	protected String getDesignerFormId() {
		return "ide_bizflowdesigner";
	}

	
	/**
	 * Clears the flag so it does not stay in the page cache after the designer closes.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		getPageCache().remove(PROCESS_CONFIG_RELOAD);
	}

	/**
	 * Deletes the items whose idKey equals idValue, flags a reload when the node is node_1 and
	 * re-caches the model JSON; an absent list changes nothing, and exceptions are logged, not
	 * thrown.
	 */
	public void removeListProperty(String nodeId, String property, String idKey, String idValue) {
		try {
			List<Map<String, Object>> list = getListPropertyValue(nodeId, property);
			if (list != null) {
				BizFlowPluginUtil.deleteListItem(list, idKey, idValue);
				if (isProcessNode(nodeId)) {
					this.setProcessConfigNeedReload();
				}
				cacheModelJson();
			}
		}catch(Exception e) {
			log.error(String.format("removeListProperty failed! %s %s %s %s %s", nodeId, property, idKey, idValue, WfUtils.getExceptionStacktrace(e)));
		}
	}
	
	public void updateListProperty(String nodeId, String property, String idKey, String idValue, String...datas) {
		try {
			List<Map<String, Object>> list = getListPropertyValue(nodeId, property);
			if (list == null) {
				log.debug(String.format("%s's %s is null!", nodeId, property));
				return;
			}
			// Only the first item whose idKey equals idValue is updated; the model JSON is
			// re-cached even when nothing matched.
			for(Map<String, Object> item : list) {
				if (idValue.equals(item.get(idKey))) {
					setItemPropertiesValues(item, datas);
					if (isProcessNode(nodeId)) {
						this.setProcessConfigNeedReload();
					}
					break;
				}
			}
			cacheModelJson();
		}catch(Exception e) {
			log.error(String.format("updateListProperty failed! %s %s %s %s %s", nodeId, property, idKey, idValue, WfUtils.getExceptionStacktrace(e)));
		}
	}
	
	/**
	 * datas holds alternating keys and values, e.g. ("name", "A", "code", "B") sets name=A and
	 * code=B, so its length is expected to be even.
	 */
	private void setItemPropertiesValues(Map<String, Object> item, String...datas) {
		String itemKey;
		String itemValue;
		for(int i = 0, length = datas.length; i < length; i++) {
			itemKey = datas[i];
			itemValue = datas[++i];
			item.put(itemKey, itemValue);
		}
	}
	
	private boolean isProcessNode(String nodeId) {
		return "node_1".equals(nodeId);
	}

	@Override
	public List<Map<String, Object>> getListPropertyValue(String nodeId, String property) {
		GraphModel graphModel = getGraphModel();
		return BizFlowPluginUtil.getListPropertyValue(graphModel, nodeId, property);
	}

	@Override
	public void setObjectProperty(String nodeId, String property, Object value) {
		GraphModel graphModel = this.getGraphModel();
		GraphCell cell = graphModel.getGraphCell(nodeId);
		// An unknown node id changes nothing and does not re-cache the model.
		if (cell != null) {
			BpmnModelUtil.setProperty(cell.getProperties(), property, value);
			if (isProcessNode(nodeId)) {
				this.setProcessConfigNeedReload();
			}
			cacheModelJson();
		}
	}

	@Override
	protected String getDefaultNodeStyle(String stencilType) {
		if("Lane".equals(stencilType) || "Pool".equals(stencilType)) {
			return super.getDefaultNodeStyle(stencilType);
		}
		// Lanes and pools keep the base style; every other node gets
		// "whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;resizable=0;".
		return String.format("%s%s=%s;", "whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;", "resizable", "0");	
	}
	
	@Override
	public void connect(GraphCell edge, String sourceId, String targetId) {
		if(sourceId != null) {
			GraphModel graphModel = this.getGraphModel();
			GraphCell source = graphModel.getGraphCell(sourceId);
			// An edge leaving a compensation boundary event marks its target forCompensation=true
			// before the base class connects it; a null source id goes straight to the base class.
			if("BoundaryCompensateEvent".equals(source.getStencil().getId())) {
				GraphCell target = graphModel.getGraphCell(targetId);
				graphModel.setProperty(targetId, target.getStencil().getId(), "forCompensation", Boolean.valueOf(true));
			}
		}
		super.connect(edge, sourceId, targetId);
	}
	
}
