package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.model.Directive;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.exception.WFException;

/**
 * Plug-in of the process designer page (ide_workflowdesigner, model in custom param modelId). It answers
 * the designer control: it loads the model (a wf_model row, its diagram in modeljson), keeps the control's
 * server copy of the diagram in the page cache between requests, shows the property page of the cell the
 * user switches to in the configure panel, and opens the editor of a property whose button the user
 * clicks, writing the edited value back into the diagram and to the client. It shows the palette of its
 * designer form (the stencil configs of the form, sent to the panel stencilpanel).
 */
public class WorkflowDesignerIDEPlugin extends AbstractWorkflowPlugin implements IWorkflowDesigner, PropertyListener {

    protected static final String DESIGNER = "workflowdesigner";
    private static final String CONFIGURE_PANEL = "configurepanel";
    private static final String STENCIL_PANEL = "stencilpanel";
    private static final String NODE_CONFIGURE_FORM = "wf_nodeproperty";
    private static final String MODEL_ID = "modelId";
    private static final String CACHE_MODEL_JSON = "modelJson";
    private static final String CACHE_MODEL_TYPE = "modelType";
    private static final String CACHE_CURRENT_NODE = "currentNodeId";
    private static final String CACHE_CONFIGURE_PANEL = "configurePanel";
    private static final String CACHE_EDITED_PROPERTY = "editedProperty";
    private static final String ACTION_EXPORT_IMAGE = "exportImage";
    private static final String ACTION_EDIT_PROPERTY = "editProperty";

    protected Log log = LogFactory.getLog(getClass());

    /**
     * The control gets back the diagram that the page cache keeps between requests.
     */
    @Override
    public void initialize() {
        super.initialize();
        String modelJson = getPageCache().get(CACHE_MODEL_JSON);
        if (modelJson != null) {
            getDesigner().initGraphModel(getPageCache().get(CACHE_MODEL_TYPE), modelJson);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getDesigner().addPropertyButtonClickListener(this);
    }

    protected WorkflowDesigner getDesigner() {
        return getControl(DESIGNER);
    }

    protected GraphModel getGraphModel() {
        return getDesigner().getGraphModel();
    }

    /**
     * Keeps the diagram in the page cache after a change.
     */
    protected void cacheModelJson() {
        getPageCache().put(CACHE_MODEL_JSON, getGraphModel().toJson());
    }

    protected String getDesignerFormId() {
        return "ide_workflowdesigner";
    }

    /**
     * Sends the palette of the designer form to the client: the panels of its visible stencils
     * (items), what a stencil adds to the diagram (stencils: type, base type, default style, whether
     * it holds other cells) and the stencil types. A form without stencil configs shows no palette.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<StencilConfig> configs = DesignerModelUtil.getStencilConfigs(getDesignerFormId());
        if (configs.isEmpty()) {
            return;
        }
        JSONArray stencils = new JSONArray();
        JSONArray confPanels = new JSONArray();
        Set<String> types = new LinkedHashSet<>();
        initStencils(stencils, confPanels, configs, types);
        Map<String, Object> palette = new HashMap<>();
        palette.put("items", stencils);
        palette.put("stencils", confPanels);
        palette.put("types", types);
        getView().updateControlMetadata(STENCIL_PANEL, palette);
    }

    /**
     * Fills the palette: the stencils of all configs in pairs, without categories.
     */
    protected void initStencils(JSONArray stencils, JSONArray confPanels, List<StencilConfig> configs, Set<String> types) {
        initStencils("stencil", stencils, confPanels, types, configs);
    }

    /**
     * Adds the visible stencils of the category to items, two to a row panel ("category_pairN"), and
     * what each adds to the diagram to confPanels; their types join types.
     */
    protected void initStencils(String category, JSONArray items, JSONArray confPanels, Set<String> types, List<StencilConfig> cfgs) {
        JSONObject pair = null;
        for (StencilConfig config : cfgs) {
            if (!config.isVisible()) {
                continue;
            }
            String type = config.getId();
            if (pair == null || pair.getJSONArray("items").size() == 2) {
                pair = createStencilPairPanel(String.format("%s_pair%d", category, items.size()));
                items.add(pair);
            }
            pair.getJSONArray("items").add(getStencilJSON(type, config.getName(), config.getImage()));
            types.add(type);
            JSONObject conf = new JSONObject(true);
            conf.put("type", type);
            conf.put("baseType", config.getBaseType());
            conf.put("style", getDefaultNodeStyle(type));
            conf.put("containable", isContainer(type));
            confPanels.add(conf);
        }
    }

    /**
     * The panel of one stencil: its image above its name.
     */
    protected JSONObject getStencilJSON(String type, String name, String imgPath) {
        JSONObject stencil = new JSONObject(true);
        stencil.put("type", "flexpanel");
        stencil.put("id", String.format("%s_panel", type));
        JSONObject text = new JSONObject(true);
        setLocaleProperties(text, name);
        stencil.put("text", text);
        stencil.put("dr", "column");
        stencil.put("ai", "center");
        stencil.put("items", getStencilItems(type, name, imgPath));
        return stencil;
    }

    /**
     * The stencil's image (clickable) and its name.
     */
    protected JSONArray getStencilItems(String type, String name, String imgPath) {
        JSONArray items = new JSONArray();
        JSONObject image = new JSONObject(true);
        image.put("type", "image");
        image.put("id", DesignerModelUtil.getStencilImageKey(type));
        image.put("imageKey", imgPath);
        image.put("clickable", Boolean.TRUE);
        items.add(image);
        JSONObject label = new JSONObject(true);
        label.put("type", "label");
        label.put("id", DesignerModelUtil.getStencilLabelKey(type));
        JSONObject caption = new JSONObject(true);
        setLocaleProperties(caption, name);
        label.put("caption", caption);
        items.add(label);
        return items;
    }

    /**
     * A row panel that holds two stencils, centred.
     */
    protected JSONObject createStencilPairPanel(String panelId) {
        JSONObject pairPanel = new JSONObject(true);
        pairPanel.put("type", "flexpanel");
        pairPanel.put("id", panelId);
        pairPanel.put("dr", "row");
        pairPanel.put("ai", "center");
        pairPanel.put("items", new JSONArray());
        return pairPanel;
    }

    /**
     * Puts the value as the text of every language.
     */
    protected void setLocaleProperties(JSONObject target, String value) {
        for (Lang lang : Lang.values()) {
            target.put(lang.name(), value);
        }
    }

    /**
     * The style of a new cell of the stencil: lanes and pools are swimlanes, other cells wrap their
     * text.
     */
    protected String getDefaultNodeStyle(String stencilType) {
        return isContainer(stencilType) ? "swimlane;horizontal=0;startSize=30;" : "whiteSpace=wrap;";
    }

    private static boolean isContainer(String stencilType) {
        return "Lane".equals(stencilType) || "Pool".equals(stencilType);
    }

    /**
     * The model of the request (modelId, a called sub-process for example) or of the page. Loading the
     * page's own model sets up the server copy of its diagram.
     */
    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        Object pageModelId = getView().getFormShowParameter().getCustomParam(MODEL_ID);
        Object modelId = params.get(MODEL_ID) != null ? params.get(MODEL_ID) : pageModelId;
        DynamicObject model = modelId == null ? null : getRepositoryService().findEntityById(Long.valueOf(modelId.toString()), "wf_model");
        if (model == null) {
            throw new WFException(String.format(ResManager.loadKDString("流程模型“%s”不存在或已被删除", "WorkflowDesignerIDEPlugin_1",
                    "bos-wf-formplugin"), modelId));
        }
        String modelType = model.getString("type");
        String modelJson = model.getString("modeljson");
        if (String.valueOf(modelId).equals(String.valueOf(pageModelId))) {
            getDesigner().initGraphModel(modelType, modelJson);
            getPageCache().put(CACHE_MODEL_TYPE, modelType);
            cacheModelJson();
        }
        Map<String, Object> data = new HashMap<>();
        data.put(MODEL_ID, String.valueOf(modelId));
        data.put("name", model.getLocaleString("name").getLocaleValue());
        data.put("modelType", modelType);
        data.put("model", modelJson == null ? null : JSON.parseObject(modelJson));
        return data;
    }

    /**
     * The designer opens on the process's properties.
     */
    @Override
    public void afterLoadInitData(Map<String, Object> params) {
        getDesigner().selectProcess(getView());
    }

    /**
     * exportImage: asks for the file name of the picture (the model's name by default) and then tells
     * the client to export it.
     */
    @Override
    public void handleCustomEvent(String type, Map<String, Object> param) {
        if (ACTION_EXPORT_IMAGE.equals(type)) {
            Object modelId = getView().getFormShowParameter().getCustomParam(MODEL_ID);
            DynamicObject model = modelId == null ? null : getRepositoryService().findEntityById(Long.valueOf(modelId.toString()), "wf_model");
            Map<String, Object> params = new HashMap<>();
            params.put("key", model == null ? null : model.getLocaleString("name").getLocaleValue());
            showForm(ACTION_EXPORT_IMAGE, "wf_modifyexportfilename", params);
        } else {
            log.debug(String.format("designer event %s not handled.", type));
        }
    }

    @Override
    public void expandedConfigurePanel(Map<String, Object> param) {
        getPageCache().put(CACHE_CONFIGURE_PANEL, "expanded");
    }

    /**
     * Shows the property page of the cell the user switched to, unless it shows already.
     */
    @Override
    public void change(String type, String itemId, Map<String, Object> param) {
        if (!isNodeChanged(type, itemId, getPageCache().get(CACHE_CURRENT_NODE))) {
            return;
        }
        GraphCell cell = getGraphModel().getGraphCell(itemId);
        if (cell == null) {
            throw new WFException(String.format(ResManager.loadKDString("图形中不存在节点“%s”", "WorkflowDesignerIDEPlugin_2",
                    "bos-wf-formplugin"), itemId));
        }
        showNodeConfigure(NODE_CONFIGURE_FORM, CONFIGURE_PANEL, itemId, type, (String) cell.getProperties().get("template"));
        getPageCache().put(CACHE_CURRENT_NODE, itemId);
    }

    protected boolean isNodeChanged(String type, String itemId, String nodeId) {
        return !itemId.equals(nodeId);
    }

    /**
     * Opens the property page of the cell in the container; gives its page id.
     */
    protected String showNodeConfigure(String formId, String targetKey, String itemId, String type, String nodeTplNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParam("itemId", itemId);
        parameter.setCustomParam("stencilType", type);
        parameter.setCustomParam("modelType", getGraphModel().getModelType());
        parameter.setCustomParam("nodeTemplate", nodeTplNumber);
        parameter.setCustomParam("cellProperties", getGraphModel().getGraphCell(itemId).getProperties());
        getView().showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * The JSON of the cell, or of the whole diagram when no cell is named.
     */
    @Override
    public String getModelJson(String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return getGraphModel().toJson();
        }
        GraphCell cell = getGraphModel().getGraphCell(itemId);
        return cell == null ? null : JSON.toJSONString(cell);
    }

    @Override
    public void afterRemoveCells(List<GraphCell> cells) {
        cacheModelJson();
    }

    /**
     * When the cell whose properties show was deleted, the designer goes back to the process.
     */
    @Override
    public void afterDeleteCells(List<GraphCell> cells, List<GraphCell> selectedCells) {
        String nodeId = getPageCache().get(CACHE_CURRENT_NODE);
        for (GraphCell cell : cells) {
            if (cell.getResourceId().equals(nodeId)) {
                getPageCache().remove(CACHE_CURRENT_NODE);
                getDesigner().selectProcess(getView());
                return;
            }
        }
    }

    @Override
    public void afterInsertCells(GraphCell cell) {
        cacheModelJson();
    }

    @Override
    public void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
        cacheModelJson();
    }

    @Override
    public void connect(GraphCell edge, String sourceId, String targetId) {
        cacheModelJson();
    }

    @Override
    public void afterSplitEdge(GraphCell edge, GraphCell newEdge) {
        cacheModelJson();
    }

    /**
     * Only cells that are still in the diagram can be copied.
     */
    @Override
    public void beforePasteCells(List<GraphCell> cells) {
        for (GraphCell cell : cells) {
            if (getGraphModel().getGraphCell(cell.getResourceId()) == null) {
                throw new WFException(String.format(ResManager.loadKDString("图形中不存在节点“%s”", "WorkflowDesignerIDEPlugin_2",
                        "bos-wf-formplugin"), cell.getResourceId()));
            }
        }
    }

    /**
     * The pasted copies join the diagram.
     */
    @Override
    public void afterPasteCells(List<GraphCell> cells) {
        for (GraphCell cell : cells) {
            getGraphModel().addCell(cell);
        }
        cacheModelJson();
    }

    @Override
    public void afterParentChanged(String parentId, Map<String, String> changed) {
        cacheModelJson();
    }

    /**
     * A property button: opens the property's editor (param formId) with the cell's value.
     */
    @Override
    public void click(PropertyEvent e) {
        Object formId = e.getParam() == null ? null : e.getParam().get("formId");
        if (formId == null) {
            return;
        }
        GraphCell cell = getGraphModel().getGraphCell(e.getItemId());
        Map<String, Object> params = new HashMap<>();
        params.put("itemId", e.getItemId());
        params.put("propertyName", e.getPropertyName());
        params.put("value", cell == null ? null : cell.getProperties().get(e.getPropertyName()));
        JSONObject edited = new JSONObject();
        edited.put("itemId", e.getItemId());
        edited.put("group", e.getParam().get("group"));
        edited.put("property", e.getPropertyName());
        getPageCache().put(CACHE_EDITED_PROPERTY, edited.toJSONString());
        showForm(ACTION_EDIT_PROPERTY, formId.toString(), params);
    }

    /**
     * The chosen file name of the exported picture, or the edited property's new value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (e.getReturnData() == null) {
            return;
        }
        if (ACTION_EXPORT_IMAGE.equals(e.getActionId())) {
            getDesigner().exportImage(getView(), e.getReturnData().toString());
        } else if (ACTION_EDIT_PROPERTY.equals(e.getActionId()) && getPageCache().get(CACHE_EDITED_PROPERTY) != null) {
            JSONObject edited = JSON.parseObject(getPageCache().get(CACHE_EDITED_PROPERTY));
            getPageCache().remove(CACHE_EDITED_PROPERTY);
            GraphCell cell = getGraphModel().getGraphCell(edited.getString("itemId"));
            if (cell != null) {
                cell.getProperties().put(edited.getString("property"), e.getReturnData());
                cacheModelJson();
                getDesigner().updateProperty(new Directive(getView(), edited.getString("itemId"), edited.getString("group"),
                        edited.getString("property"), e.getReturnData()));
            }
        }
    }
}
