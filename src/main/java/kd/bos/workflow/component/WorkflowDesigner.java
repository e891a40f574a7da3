/*
 * Server side of a flowchart designer control: the client raises graph edits, property clicks and
 * data requests, and this class handles them, pushing results back through
 * IClientViewProxy.invokeControlMethod under this control's key. Graph edits follow a fixed order:
 * the cell JSON is parsed into GraphCell objects, the shared graphModel is changed, and then a
 * hook on the form's IWorkflowDesigner plugin runs, so initGraphModel or setGraphModel must run
 * before any edit arrives. Property clicks go to the listeners registered with
 * addPropertyButtonClickListener. A second group of methods reads process instances and approval,
 * coordinate and audit-point records through WorkflowService and sends them to the client, several
 * of them calling injectArchiveRouteInfo on the view before they query. When the exact
 * WorkflowDesigner class gets an event for the bill relation graph form, handleEvent hands it to a
 * WorkflowBillRelationGraph.
 */
package kd.bos.workflow.component;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.manager.IConditionEvent;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.ViewFlowChartPermComponent;
import kd.bos.workflow.design.plugin.model.Directive;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ApprovalRecordHtmlAdapter;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 工作流设计器业务控件。
 */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.WorkflowDesigner")
@SdkPublic
public class WorkflowDesigner extends TipsSupport {

    /**
     * Key in the loadData params whose value, when present, names the plugin class that
     * getDesigner fetches directly instead of scanning the form's plugins.
     */
    private final String INITCLASS = "initClass";

    /**
     * Model type this class passes to open for every flowchart it opens itself; it doesn't start
     * with "Mob", so open treats the chart as PC unless the doc carries an isPC Boolean.
     */
    private static final String WORKFLOWMODEL = "WorkflowModel";
    /**
     * Client method name used by showCoordinateInfo; the other two coordinate methods pass the
     * same name as a literal.
     */
    private static final String SHOWCOORDINATEINFO = "showCoordinateInfo";

    /**
     * Every listener gets each click in registration order; the list is built here, but fireClick
     * still tolerates null because subclasses can reach this protected field.
     */
    protected List<PropertyListener> listeners = new ArrayList<>();
    /**
     * Bound to the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * 构造方法
     */
    public WorkflowDesigner() {
        // 注册控件类型
        if (isWorkflowDesigner())
            ControlTypes.register(this.getClass());
    }

    /**
     * 图形数据对象
     */
    private GraphModel graphModel;

    /**
     * 属性值
     */
    private Map<String, Object> content;

    /**
     * 获取属性值
     *
     * @return content 属性值
     */
    public Map<String, Object> getContent() {
        // Holds the value from the last postBack; it stays null until the client posts back.
        return content;
    }

    /**
     * 获取graphModel
     *
     * @return graphModel 设计器图形对象
     */
    public GraphModel getGraphModel() {
        return graphModel;
    }

    /**
     * 设置graphModel
     *
     * @param graphModel 设计器图形对象
     */
    public void setGraphModel(GraphModel graphModel) {
        this.graphModel = graphModel;
    }

    /**
     * 初始化graphModel对象
     *
     * @param modelType  业务模型类型
     * @param modelJson  业务模型数据
     */
    public void initGraphModel(String modelType, String modelJson) {
        // removeCells, cellsInserted, connect, splitEdge and parentChanged all dereference
        // graphModel without a null check, so this method (or setGraphModel) has to run before the
        // client sends any edit.
        this.setGraphModel(new GraphModel(modelType, modelJson));
    }

    /**
     * 添加属性点击事件监听
     *
     * @param listener 监听
     */
    public void addPropertyButtonClickListener(PropertyListener listener) {
        // The list accepts duplicates, so a listener added twice receives each click twice.
        listeners.add(listener);
    }

    /**
     * 是否工作流设计器
     * @return
     */
    private boolean isWorkflowDesigner() {
        // Uses exact class equality, so any subclass, such as the WorkflowBillRelationGraph
        // returned by getComponent, gets false: it skips control type registration in the
        // constructor and never looks for a further component.
        return WorkflowDesigner.class.equals(this.getClass());
    }

	/**
	 * 获取组件实现类
	 * @param formId
	 * @return
	 */
	private WorkflowDesigner getComponent(String formId) {
		// Returning null for subclasses is what ends the delegation: the delegate's handleEvent
		// calls getComponent, gets null, and handles the event itself rather than recursing.
		if (!isWorkflowDesigner()) { // 已经是组件实现，就不必再找了
			return null;
		}
		// This form id is the only one with a dedicated component. A new instance is built on each
		// call with the same key and view, so it shares none of this instance's graphModel,
		// content or listeners.
		if ("bpm_billrelation_graph".equals(formId)) {
			return new WorkflowBillRelationGraph(getKey(), getView());
		}
		return null;
	}

    /**
     * 点击保存/提交回写事件
     *
     * @param value 回写数据
     */
    public void postBack(Object value) {
        // Unchecked cast: a non-Map value fails here with ClassCastException, while null is stored
        // as is.
        this.content = (Map<String, Object>) value;
    }

    /**
     * 属性点击事件
     *
     * @param itemId       节点图形ID
     * @param metaType     控件类型
     * @param propertyName 控件标识
     * @param param        其它参数
     */
    public void click(String itemId, String metaType, String propertyName, Map<String, Object> param) {
        // The event carries this control as its source, so a listener can tell which designer
        // raised the click.
        PropertyEvent e = new PropertyEvent(this, itemId, metaType, propertyName, param);
        fireClick(e);
    }

    /**
     * 分发属性点击事件
     *
     * @param e 事件
     */
    private void fireClick(PropertyEvent e) {
        // An exception thrown by one listener stops the loop, so listeners later in the list don't
        // see that click.
        if (listeners != null) {
            for (PropertyListener l : listeners) {
                l.click(e);
            }
        }
    }

    /**
     * 调用控件前端事件
     *
     * @param type        事件类型
     * @param param       事件参数
     * @param currentView 当前view(解决本控件在子表单的情况)
     */
    public void notify(String type, Map<String, Object> param, IFormView currentView) {
        // The single map is wrapped in a one-element list so the client method always receives a
        // list, the same shape that updateProperties sends.
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        params.add(param);
        notify(type, params, currentView);
    }

    /**
     * 调用控件前端事件
     *
     * @param type        事件类型
     * @param params      事件参数
     * @param currentView 当前view(解决本控件在子表单的情况)
     */
    public void notify(String type, List<Map<String, Object>> params, IFormView currentView) {
        // Calls the client method named by type on this control's key, with the whole params list
        // as the only argument.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getKey(), type, new Object[]{params});
        // When the control sits in a child form, the action queued on this control's view is
        // forwarded through currentView; this is skipped when currentView is null or is the same
        // view.
        if (currentView != null && !currentView.equals(this.getView())) {
            currentView.sendFormAction(getView());
        }
    }

    /**
     * 节点切换事件
     *
     * @param formId 表单ID
     * @param type   切换类型
     * @param itemId 节点唯一标识
     * @param param  切换参数
     */
    public void change(String formId, String type, String itemId, Map<String, Object> param) {
        // Unlike the graph edit handlers, a failure here is logged and shown to the user as a
        // notification instead of being rethrown, so the request itself completes.
        try {
            this.getDesigner(formId, null).change(type, itemId, param);
        } catch (Exception e) {
            log.error(String.format("切换节点出错！ %s", WfUtils.getExceptionStacktrace(e)));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("节点切换失败，原因：%s。",
                    "WorkflowDesigner_8", "bos-wf-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 打印Json
     *
     * @param formId 表单ID
     * @param itemId 节点唯一标识
     */
    public void printModelJson(String formId, String itemId) {
        // The plugin's JSON for the node goes to the client's "print" method under the "json" key;
        // any failure is only logged and the client gets no reply.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("json", this.getDesigner(formId, null).getModelJson(itemId));
            notify("print", params, this.getView());
        } catch (Exception e) {
            log.error(String.format("获取%s节点JSON出错！ %s", itemId, WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 节点删除事件
     *
     * @param formId 表单ID
     * @param param  删除节点参数 参数实体为cells:节点集合
     */
    public void removeCells(String formId, Map<String, Object> param) {
        try {
            // "cells" must be a JSON array string of GraphCell objects; a missing key or bad JSON
            // fails here and is rethrown wrapped in WFException.
            String cellsJson = (String) param.get("cells");
            List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
            // beforeRemoveCells runs before the model changes, so an exception from it leaves
            // graphModel untouched; afterRemoveCells sees the model with the cells already
            // removed.
            this.getDesigner(formId, null).beforeRemoveCells(cells);
            graphModel.removeCells(cells);
            this.getDesigner(formId, null).afterRemoveCells(cells);
        } catch (Exception e) {
            // Logged at warn level and then rethrown with the original exception as the cause, so
            // the caller sees both the localized message and the stack.
            log.warn(WfUtils.getExceptionStacktrace(e));
            throw new WFException(String.format(ResManager.loadKDString("节点删除失败，原因：%s。", "WorkflowDesigner_1",
                    "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 节点删除后事件
     *
     * @param formId 表单ID
     * @param param  删除节点参数 参数实体为cells:节点集合；selectedCells:选中的节点集合
     */
    public void afterDeleteCells(String formId, Map<String, Object> param) {
        // No try block here: a parse failure or a plugin exception propagates unwrapped, unlike
        // removeCells.
        String cellsJson = (String) param.get("cells");
        String selectedCellsJson = (String) param.get("selectedCells");
        List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
        List<GraphCell> selectedCells = SerializationUtils.fromJsonStringToList(selectedCellsJson, GraphCell.class);
        // Only the plugin is told; graphModel is not touched in this handler.
        this.getDesigner(formId, null).afterDeleteCells(cells, selectedCells);
    }

    /**
     * 节点插入事件
     *
     * @param formId 表单ID
     * @param param  插入节点参数 参数实体为cell:插入节点；或edge:连线、sourceId:开始节点、target:目标节点
     */
    public void cellsInserted(String formId, Map<String, Object> param) {
        try {
            String cellJson = (String) param.get("cell");
            // The presence of "cell" picks the branch: a single dropped node is added directly,
            // otherwise the request describes an edge from sourceId to a new target cell.
            if (cellJson != null) {
                GraphCell cell = SerializationUtils.fromJsonString(cellJson, GraphCell.class);
                graphModel.addCell(cell);
                this.getDesigner(formId, null).afterInsertCells(cell);
            } else {
                String edgeJson = (String) param.get("edge");
                GraphCell edge = SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
                String sourceId = (String) param.get("sourceId");
                String targetJson = (String) param.get("target");
                GraphCell target = SerializationUtils.fromJsonString(targetJson, GraphCell.class);
                // connectAddCell adds the edge and target to the model and returns a type string,
                // which is passed unchanged to the plugin's afterInsertCells so it knows how the
                // cells were joined.
                String type = graphModel.connectAddCell(edge, sourceId, target);
                this.getDesigner(formId, null).afterInsertCells(edge, sourceId, target, type);
            }
        } catch (Exception e) {
            throw new WFException(
                    String.format(ResManager.loadKDString("新增节点出错，原因：%s。", "WorkflowDesigner_2", "bos-wf-formplugin",
                            new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 节点连线事件
     *
     * @param formId 表单ID
     * @param param  插入节点参数 参数实体为edge:插入连线；sourceId；插入开始节点；targetId:插入目标节点
     */
    public void connect(String formId, Map<String, Object> param) {
        try {
            String edgeJson = (String) param.get("edge");
            String sourceId = (String) param.get("sourceId");
            String targetId = (String) param.get("targetId");
            GraphCell edge = SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
            // The model is updated before the plugin hook, so the plugin's connect sees the new
            // edge; a model failure skips the plugin call.
            graphModel.connect(edge, sourceId, targetId);
            this.getDesigner(formId, null).connect(edge, sourceId, targetId);
        } catch (Exception e) {
            throw new WFException(
                    String.format(ResManager.loadKDString("节点连接出错，原因：%s。", "WorkflowDesigner_3",
                            "bos-wf-formplugin", new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 拆分连线
     *
     * @param formId
     * @param param
     */
    public void splitEdge(String formId, Map<String, Object> param) {
        try {
            String edgeJson = (String) param.get("edge");
            String newEdgeJson = (String) param.get("newEdge");
            GraphCell edge = SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
            GraphCell newEdge = SerializationUtils.fromJsonString(newEdgeJson, GraphCell.class);
            // The model replaces the split edge with the edge and newEdge pair before the plugin's
            // afterSplitEdge runs.
            graphModel.splitEdge(edge, newEdge);
            this.getDesigner(formId, null).afterSplitEdge(edge, newEdge);
        } catch (Exception e) {
            // Reports failures with the same localized message key as connect.
            throw new WFException(
                    String.format(ResManager.loadKDString("节点连接出错，原因：%s。", "WorkflowDesigner_3",
                            "bos-wf-formplugin", new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 更新控件属性
     *
     * @param directive 前端属性指令对象
     */
    public void updateProperty(Directive directive) {
        // Delegates to the batch form so a single change and a batch share one client call shape.
        List<Directive> directives = new ArrayList<Directive>();
        directives.add(directive);
        updateProperties(directives);
    }

    /**
     * 批量任务更新控件属性
     *
     * @param directives 前端属性指令对象集合
     */
    public void updateProperties(List<Directive> directives) {
        // view ends up as the currentView of the last directive and all entries go out in one
        // notify through it. For an empty list view stays null and the client receives an empty
        // list with no forwarding.
        IFormView view = null;
        // Presized to the directive count because each directive yields exactly one map.
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(directives.size());
        for (Directive directive : directives) {
            view = directive.getCurrentView();
            Map<String, Object> param = new HashMap<>();
            param.put("itemId", directive.getItemId());
            param.put("group", directive.getGroup());
            param.put("property", directive.getProperty());
            param.put("value", directive.getValue());
            params.add(param);
        }
        notify("updateProperty", params, view);
    }

    /**
     * 新增节点到图形
     *
     * @param baseType    节点基础类型
     * @param type        节点业务类型
     * @param template    节点模板路径
     * @param text        节点名称
     * @param style       节点样式
     * @param isContainer 是否泳道
     */
    public void addNodeToDiagram(String baseType, String type, String template, String text, String style, boolean isContainer) {
        // Keys are the ones the client's addNodeToDiagram method reads; text is sent under
        // "value".
        Map<String, Object> param = new HashMap<>();
        param.put("baseType", baseType);
        param.put("type", type);// 节点业务类型
        param.put("template", template);// 节点模板路径
        param.put("value", text);// 节点名称
        param.put("style", style);
        param.put("containable", isContainer);// 是否泳道
        // A null view means no forwarding, so the call only reaches the client when the control is
        // on its own view.
        notify("addNodeToDiagram", param, null);
    }

    /**
     * 收缩设计器属性面板
     *
     * @param view 当前view(解决本控件在子表单的情况)
     */
    public void shrinkConfigurePanel(IFormView view) {
        // An empty map is still sent, wrapped as a one-element list.
        notify("shrinkConfigurePanel", new HashMap<String, Object>(), view);
    }

    /**
     * 导出流程图片
     *
     * @param view     当前view(解决本控件在子表单的情况)
     * @param fileName 文件名
     */
    public void exportImage(IFormView view, String fileName) {
        Map<String, Object> param = new HashMap<>();
        param.put("fileName", fileName);
        notify("exportImage", param, view);
    }

    /**
     * 更新节点样式
     *
     * @param itemId   节点ID
     * @param view     表单
     * @param newStyle 节点样式
     */
    public void changeStyle(String itemId, IFormView view, String newStyle) {
        // Only the notify call is guarded; a failure is logged and the user sees nothing.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("itemId", itemId);// 节点ID
            params.put("newStyle", newStyle);// 节点样式
            notify("changeStyle", params, view);
        } catch (Exception e) {
            log.error(String.format("获取%s节点JSON出错！ %s", itemId, WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 选中左侧流程图Tab页
     *
     * @param view 表单
     */
    public void selectProcess(IFormView view) {
        notify("selectProcess", new HashMap<String, Object>(), view);
    }

    /**
     * 选中图形节点
     *
     * @param view
     * @param itemId 节点ID
     */
    public void selectNode(IFormView view, String itemId) {
        Map<String, Object> param = new HashMap<>();
        // The client's selectNode method reads the node id under "cellId", not "itemId".
        param.put("cellId", itemId);
        notify("selectNode", param, view);
    }

    /**
     * 复制图形
     *
     * @param view 当前view(解决本控件在子表单的情况)
     */
    public void pasteUICells(IFormView view) {
        // Only tells the client to paste; the server learns of the pasted cells through
        // beforePasteCells and afterPasteCells.
        notify("paste", new HashMap<String, Object>(), view);
    }

    /**
     * 复制前事件
     *
     * @param formId 表单ID
     * @param param  参数
     */
    public void beforePasteCells(String formId, Map<String, Object> param) {
        try {
            String cellsJson = (String) param.get("cells");
            List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
            // Paste hooks only call the plugin; graphModel is not changed by either of them.
            this.getDesigner(formId, null).beforePasteCells(cells);
        } catch (Exception e) {
            throw new WFException(
                    String.format(ResManager.loadKDString("复制失败，原因：%s。", "WorkflowDesigner_5", "bos-wf-formplugin",
                            new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 复制后事件
     *
     * @param formId 表单ID
     * @param param  参数
     */
    public void afterPasteCells(String formId, Map<String, Object> param) {
        try {
            String cellsJson = (String) param.get("cells");
            List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
            this.getDesigner(formId, null).afterPasteCells(cells);
        } catch (Exception e) {
            throw new WFException(
                    String.format(ResManager.loadKDString("复制失败，原因：%s。", "WorkflowDesigner_5", "bos-wf-formplugin",
                            new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 节点移动后事件
     *
     * @param formId 表单ID
     * @param param  移动的节点参数 参数实体为parentId:父节点；changed:节点改变后数据
     */
    public void parentChanged(String formId, Map<String, Object> param) {
        try {
            String parentId = (String) param.get("parentId");
            // Raw cast: the "changed" map's values are taken as strings without checking. The
            // model is updated before the plugin's afterParentChanged hook.
            Map<String, String> changed = (Map) param.get("changed");
            graphModel.parentChanged(parentId, changed);
            this.getDesigner(formId, null).afterParentChanged(parentId, changed);
        } catch (Exception e) {
            throw new WFException(
                    String.format(ResManager.loadKDString("节点移动失败，原因：%s。", "WorkflowDesigner_9",
                            "bos-wf-formplugin", new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 处理前端传递过来的事件
     *
     * @param formId 表单ID
     * @param type   事件
     * @param param  命令参数
     */
    public void handleEvent(String formId, String type, Map<String, Object> param) {
		// The exact WorkflowDesigner class hands bill relation graph events to its dedicated
		// component and stops; every other form id falls through to the plugin.
		WorkflowDesigner component = getComponent(formId);
		if (component != null) {
			component.handleEvent(formId, type, param);
			return;
		}
        // Only expandedConfigurePanel failures are caught and logged; any other type goes to
        // handleCustomEvent and its exceptions propagate to the caller.
        if ("expandedConfigurePanel".equals(type)) {
            try {
                this.getDesigner(formId, null).expandedConfigurePanel(param);
            } catch (Exception e) {
                log.error(String.format("展开%s节点属性面板出错！ %s", type, WfUtils.getExceptionStacktrace(e)));
            }
        } else {
            this.getDesigner(formId, null).handleCustomEvent(type, param);
        }
    }

    /**
     * 构图
     *
     * @param modelType 模型类型
     * @param doc       初始化值
     */
    public void open(String modelType, Map<String, Object> doc) {
        // Default comes from the model type prefix: "WorkflowModel" gives true and "MobX" gives
        // false; a Boolean under "isPC" in doc overrides it, and any other value there is ignored.
        // A null modelType throws NullPointerException.
        boolean isPC = !modelType.startsWith("Mob");
        Object val = doc.get("isPC");
        if (val instanceof Boolean) {
            isPC = (Boolean) val;
        }
        // Writes into the caller's map, so doc carries the engine version after this call.
        doc.put("version", WFEngineVersion.getVersion());
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Three arguments in fixed order: model type, PC flag, data map.
        proxy.invokeControlMethod(getKey(), "open", new Object[]{modelType, isPC, doc});
    }

    /**
     * 数据加载完毕后
     *
     * @param formId 表单id
     * @param params 请求参数
     */
    public void afterLoadData(String formId, Map<String, Object> params) {
        // Lets the plugin react once the client has loaded what loadData sent.
        this.getDesigner(formId, null).afterLoadInitData(params);
    }

    /**
     * 加载数据
     *
     * @param formId 表单id
     * @param params 请求参数
     */
    public void loadData(String formId, Map<String, Object> params) {
        // Any exception from getInitData, including no plugin found, is logged; a null result
        // means open is never called and the client gets no data.
        Map<String, Object> result = null;
        try {
            result = getInitData(formId, params);
        } catch (Exception e) {
            log.error("load initData failed! " + WfUtils.getExceptionStacktrace(e));
        }
        if (result == null) {
            return;
        }
        // Main flowcharts always open as WORKFLOWMODEL, so they count as PC unless result sets
        // isPC.
        open(WORKFLOWMODEL, result);
    }

    /**
     * 获取初始化数据
     *
     * @param formId 表单id
     * @param params 参数
     * @return 初始化数据
     */
    private Map<String, Object> getInitData(String formId, Map<String, Object> params) {
        IWorkflowDesigner designer = null;
        // The class name is taken via toString, so any object under "initClass" is accepted.
        Object classObj = params.get(INITCLASS);
        designer = getDesigner(formId, classObj != null ? classObj.toString() : null);
        // Without a class name getDesigner either returns a plugin or throws, so a null here can
        // only come from the class-name lookup.
        if (designer == null)
            return null;

        Map<String, Object> result;
        try {
            // Failures inside the plugin are shown to the user and turned into null; a failure in
            // getDesigner above is outside this try and reaches loadData's catch.
            result = designer.getDesignerInitData(params);
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("初始化数据获取失败，原因：%s。",
                    "WorkflowDesigner_11", "bos-wf-formplugin", new Object[0]), e.getMessage()));
            return null;
        }
        return result;
    }

    /**
     * 获取流程设计实现类
     *
     * @param formId 表单id
     * @param className 完整类名
     * @return 流程设计实现类
     */
    private IWorkflowDesigner getDesigner(String formId, String className) {
        IFormView view = this.getView();
        FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
        // A named class is fetched directly; the cast fails if that plugin does not implement
        // IWorkflowDesigner.
        if (WfUtils.isNotEmpty(className)) {// 根据类名查找
            return (IWorkflowDesigner) proxy.getPlugin(className);
        }
        IWorkflowDesigner designer;
        List<IFormPlugin> plugins = proxy.getPlugIns();
        // The first IWorkflowDesigner in the form's plugin order wins, so with several such
        // plugins the later ones are never used by this lookup.
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof IWorkflowDesigner) {
                designer = (IWorkflowDesigner) plugin;
                return designer;
            }
        }
        // Reached only when no plugin matches; className is null in the message whenever this scan
        // ran.
        throw new WFException(String.format(ResManager.loadKDString("未找到合适的IWorkflowDesigner实现类。表单ID：%1$s，类名：%2$s。",
                "WorkflowDesigner_4", "bos-wf-formplugin", new Object[0]), formId, className));
    }

    /**
     * 获取子流程的初始化数据
     *
     * @param formId 表单id
     * @param params 参数
     */
    public void loadSubProcessData(String formId, Map<String, Object> params) {
        // No try here, unlike loadData: a missing plugin throws to the caller, while plugin
        // failures are still turned into null by getInitData.
        Map<String, Object> result = getInitData(formId, params);
        if (result == null) {
            return;
        }

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Sub-process data goes to the client's loadSubProcessData method instead of open, so it
        // is merged into the chart already shown.
        proxy.invokeControlMethod(getKey(), "loadSubProcessData", new Object[]{result});
    }

    /**
     * 创建客户端配置项
     *
     * @return 客户端配置项
     */
    @Override
    public Map<String, Object> createClientConfig() {
        // Only delegates; the inherited client config is returned unchanged.
        return super.createClientConfig();
    }

    /**
     * 校验配置
     *
     * @param clazz          所在类
     * @param methodName     方法名
     * @param conditionEvent 额外的判断条件
     * @param parameterTypes 方法变量类型集合
     * @return 校验结果
     */
    @Override
    protected boolean isNotOverride(Class<?> clazz, String methodName, IConditionEvent conditionEvent,
                                    Class<?>... parameterTypes) {
        // Only delegates to the inherited check.
        return super.isNotOverride(clazz, methodName, conditionEvent, parameterTypes);
    }

    /**
     * 加载审批记录
     * @param cellId 节点ID
     * @param procInstId 流程实例ID
     * @param billId 业务对象主键
     * @param historic 是否历史
     */
    public void loadApprovalRecords(String cellId, String procInstId, String billId, boolean historic) {
        // Routing is injected before any service query so the lookups below can reach archived
        // process data.
        injectArchiveRouteInfo();
        WorkflowService workflowService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = workflowService.getRepositoryService();
        Long processInstanceId = null;
        // procInstId wins over billId. If both are empty, processInstanceId stays null and is
        // passed to getBpmnModel as is.
        if (WfUtils.isNotEmpty(procInstId)) {
            processInstanceId = Long.valueOf(procInstId);
        } else if (WfUtils.isNotEmpty(billId)) {
            processInstanceId = workflowService.getRuntimeService().getProcInstIdByBusKey(billId); // 通过业务主键找
        }
        BpmnModel bpmnModel = null;
        try {
            // Lookup failures are logged and fall through to the null check below, which ends the
            // method.
            bpmnModel = repositoryService.getBpmnModel(null, processInstanceId);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        if (bpmnModel == null) {
            // Returns without calling the client, so the record panel gets no response.
            log.debug(String.format("BpmnModel is null, ProcessInstance may have been deleted! ProcessInstanceId: %s", processInstanceId));
            return;
        }
        // Looked up in the main process only; a CallActivity there needs a chart view permission
        // check before its records are shown.
        FlowElement cell = bpmnModel.getMainProcess().getFlowElement(cellId);
        // 子流程节点需校验查看权限
        if (cell instanceof CallActivity) {
            ViewFlowChartPermComponent viewFlowChartPermComponent = new ViewFlowChartPermComponent(this.getView());
            // Without permission the method returns silently and no records are sent.
            boolean hasPerm = viewFlowChartPermComponent.cellHasPerm(cellId, processInstanceId);
            if (!hasPerm){
                return;
            }
        }

        Map<String, Object> retMap = new HashMap<>();
        // Example: cellId "UserTask1" with historic false gives "UserTask1-latestRecords"; with
        // historic true, "UserTask1-historyRecords".
        retMap.put("key", String.format("%s-%s", cellId, !historic ? "latestRecords" : "historyRecords"));
        //最新&历史(运行中&已完成)
        List<ApprovalHistoryRecord> records = ApprovalRecordHtmlAdapter.approvalHistoryRecordsHtmlAdapter(repositoryService.getApprovalHistoryRecords(processInstanceId, cellId, historic));
        SignatureUtils.handleApprovalHisRecordSignatureUrl(records);
        retMap.put("datas", records);
        FlowElement flowElement = bpmnModel.getFlowElement(cellId);
        // For a missing element or a CallActivity, neither showCoordinate nor the auto-coordinate
        // keys are added to the reply.
        if (flowElement == null || "CallActivity".equals(flowElement.getType())) {
            // 子流程将按钮禁用
        } else {
            // showCoordinate is only worked out for the latest view when the record list is empty
            // but not null.
            if (!historic && records != null && records.isEmpty()) {
                // 历史记录为空 判断是否显示加签按钮
                boolean showCoordinate = isShowCoordiante(cellId, processInstanceId);
                retMap.put("showCoordinate", showCoordinate);
            }
            // Adds auto-coordinate keys only when records is non-empty.
            setAutoCoordinateInfo(records, retMap);
        }

        // Audit points are only sent for the latest view of an AuditTask; a null flowElement fails
        // the instanceof test.
        if (!historic && (flowElement instanceof AuditTask)) {
            ILocaleString auditPointTitle = null;
            AuditPointModel auditPointModel = ((AuditTask) flowElement).getAuditPointModel();
            if (auditPointModel != null) {
                // Example: cellId "UserTask1" gives "UserTask1.auditPointModel.auditPointTitle",
                // used to read the localized title stored for this instance, with the model's
                // title passed as the fallback.
                String multiKey = String.format("%s.auditPointModel.auditPointTitle", cellId);
                auditPointTitle = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, auditPointModel.getAuditPointTitle());
            }
            if (auditPointTitle != null) {
                retMap.put("datas-auditPointsTitle", auditPointTitle.getLocaleValue());
            } else {
                // With no audit point model or no title found, the default localized title is
                // sent.
                retMap.put("datas-auditPointsTitle", ResManager.loadKDString("审批要点", "ApprovalPagePluginNew_20", "bos-wf-formplugin", new Object[0]));
            }

            List<AuditPointHistoryRecord> pointRecords = repositoryService.getAuditPointHistoryRecords(processInstanceId, cellId);
            retMap.put("datas-auditPoints", pointRecords);
        }

        // Configured labels for the coordinate and transfer actions are sent with every reply.
        retMap.put("coordinateName", WfConfigurationUtil.getCoordinateName());
        retMap.put("transferName", WfConfigurationUtil.getTransferName());
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getKey(), "loadApprovalRecords", new Object[]{retMap});
    }


    /**
     * 设置AutoCoordinateInfo, retMap的key为showAutoCoordinate, autoCoordinateGroupId
     *
     * @param records 审批记录，用于取一个 groupId
     * @param retMap  返回前端的数据
     */
    private void setAutoCoordinateInfo(List<ApprovalHistoryRecord> records, Map<String, Object> retMap) {
        // With null or empty records no keys are added. The group id is the first record's group
        // id; if that is empty, the first record task id that is non-empty and not "0" is used.
        // Example: records [{groupId "", taskId "0"}, {taskId "123"}] give "123".
        if (records != null && !records.isEmpty()) {
            String groupId;
            groupId = records.get(0).getGroupId();
            if (WfUtils.isEmpty(groupId)) {
                for (ApprovalHistoryRecord record : records) {
                    if (WfUtils.isNotEmpty(record.getTaskId()) && !"0".equals(record.getTaskId())) {
                        groupId = record.getTaskId();
                        break;
                    }
                }
            }
            // An empty or "0" group id means false without asking CoordinateRecordUtil;
            // autoCoordinateGroupId is sent only when this is true.
            boolean isCanShowAutoCoordinate = WfUtils.isEmpty(groupId) || "0".equals(groupId) ? Boolean.FALSE : CoordinateRecordUtil.isCanShowAutoCoordinateRecored(groupId);
            retMap.put("showAutoCoordinate", isCanShowAutoCoordinate);
            if (isCanShowAutoCoordinate) {
                retMap.put("autoCoordinateGroupId", groupId);
            }
        }
    }

    /**
     * 查看子流程信息
     *
     * @param procInstId 子流程ID
     * @param formId     表单id
     */
    public void showChildProcessInfo(String procInstId, String formId) {
        Map<String, Object> data = null;
        try {
            // Permission is checked before any data is loaded; without it the user gets a tip and
            // the chart is left as is.
            ViewFlowChartPermComponent permComponent = new ViewFlowChartPermComponent().setView(this.getView());
            // A non-numeric id throws NumberFormatException, which the catch below shows as an
            // error notification.
            Long processInstanceId = Long.valueOf(procInstId);
            boolean instanceHasPerm = permComponent.processInstanceHasPerm(processInstanceId);
            if (!instanceHasPerm) { // 判断是否有查看权限
                String tips = ResManager.loadKDString("没有查看对应流程图的权限", "WorkflowViewFlowchartPlugin_13", "bos-wf-formplugin", new Object[0]);
                getView().showTipNotification(tips);
                return;
            }
            injectArchiveRouteInfo();

            // An empty map is passed to the plugin's updateProcInstId.
            Map<String, Object> params = new HashMap<>();
            data = getFlowchartInitData(processInstanceId);
            if (data == null || data.isEmpty()) {
                getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
                return;
            }
            // The plugin learns the new instance id before the chart is reopened with its data.
            getDesigner(formId, null).updateProcInstId(procInstId, params);
            this.open(WORKFLOWMODEL, data);
        } catch (Exception e) {
            getView().showErrorNotification(String.format(WFMultiLangConstants.getViewFlowChartErrorInfo(), e.getMessage()));
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 查看父流程信息
     *
     * @param procInstId 流程实例ID
     * @param formId     表单id
     */
    public void backToParentProcess(String procInstId, String formId) {
        // Unlike showChildProcessInfo, this check sits outside the try, so a non-numeric
        // procInstId throws out of this method instead of being shown as a notification.
        ViewFlowChartPermComponent viewFlowChartPermComponent = new ViewFlowChartPermComponent(this.getView());
        if (!viewFlowChartPermComponent.processInstanceHasPerm(Long.valueOf(procInstId))) {
            String tips = ResManager.loadKDString("您没有“父流程”的“查看”权限。", "WorkflowViewFlowchartPlugin_15", "bos-wf-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }

        Map<String, Object> data = null;
        try {
            injectArchiveRouteInfo();

            Map<String, Object> params = new HashMap<>();
            data = getFlowchartInitData(Long.valueOf(procInstId));
            if (data == null || data.isEmpty()) {
                getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
                return;
            }
            getDesigner(formId, null).updateProcInstId(procInstId, params);
            this.open(WORKFLOWMODEL, data);
        } catch (Exception e) {
            getView().showErrorNotification(String.format(WFMultiLangConstants.getViewFlowChartErrorInfo(), e.getMessage()));
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Loads the historic instance, asks the repository for its flowchart data, and adds three keys
     * to that map. An empty or null result is returned untouched so callers can show the "no info"
     * tip. Example: instance 42 with no parent gives procInstId "42", superProcInstId null,
     * updateProcInstId true.
     */
    private Map<String, Object> getFlowchartInitData(Long procInstId){
        WorkflowService workflowService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = workflowService.getRepositoryService();
        HistoricProcessInstanceEntity hisProInst = (HistoricProcessInstanceEntity) repositoryService.findEntityById(procInstId, "wf_hiprocinst");
        Map<String, Object> data = repositoryService.getFlowchartInitDataByProcInstId(hisProInst);
        if (data == null || data.isEmpty()) {
            return data;
        }

        //查询父流程ID
        Long superProcInstId = hisProInst.getSuperProcessInstanceId();
        // Whatever WfUtils.isEmpty treats as empty becomes null, so the client receives null
        // rather than a placeholder id.
        if (WfUtils.isEmpty(superProcInstId)) {
            superProcInstId = null;
        }

        // Tells the client the chart now belongs to a different instance than the one first
        // opened.
        data.put("updateProcInstId", Boolean.TRUE);
        data.put("superProcInstId", WfUtils.isEmpty(superProcInstId) ? null : String.valueOf(superProcInstId));
        data.put("procInstId", WfUtils.isEmpty(procInstId) ? null : String.valueOf(procInstId));
        return data;
    }

    /**
     * 展示自动加签信息
     *
     * @param groupId 组id
     */
    public void showAutoCoordinateInfo(String groupId) {
        injectArchiveRouteInfo();

        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        // groupId must parse as a Long; a bad value throws NumberFormatException to the caller.
        List<IApprovalRecordItem> records = wfService.getTaskService().getAutoCoordinateRecordCmd(Long.valueOf(groupId));
        coordinateInfoTagTransform(records);
        SignatureUtils.handleApprovalRecordSignatureUrl(records);
        Map<String, Object> ret = new HashMap<>();
        // Example: groupId "88" gives key "autoCoordinate_88", so the client can file records per
        // group.
        ret.put("autoCoordinate_" + groupId, records);

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getKey(), "showCoordinateInfo", new Object[]{ret});
    }

    /**
     * 判断节点加签按钮是否显示
     *
     * @param cellId             节点ID
     * @param processInstanceId 流程实例ID
     * @return 是否显示
     */
    private boolean isShowCoordiante(String cellId, Long processInstanceId) {
        // Checks every task instance of this node in this process; only unfinished ones (endtime
        // null) are tested against the current user, and the first true result ends the loop. No
        // tasks, or none unfinished, gives false.
        boolean showCoodinate = false;
        QFilter q1 = new QFilter("processinstanceid", "=", processInstanceId);
        QFilter q2 = new QFilter("taskdefinitionkey", "=", cellId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hitaskinst", "id,endtime", new QFilter[]{q1, q2});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // The current user id is parsed as a Long, so a non-numeric id throws here.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.get("endtime") == null) {
                    Long taskId = dynamicObject.getLong("id");
                    boolean isShowCoordinate = CoordinateRecordUtil.isShowCoordinate(taskId, userId);
                    if (isShowCoordinate){
                        showCoodinate = isShowCoordinate;
                        break;
                    }
                }
            }
        }
        return showCoodinate;
    }

    /**
     * 展示加签记录
     *
     * @param procInstId 流程实例ID
     * @param cellId     节点ID
     */
    public void showCoordinateInfoByProcInstIsd(String procInstId, String cellId) {
        injectArchiveRouteInfo();

        // Collects ids of the node's unfinished tasks only; an empty list is still passed to the
        // task service.
        List<Long> taskIds = new ArrayList<>();
        QFilter q1 = new QFilter("processinstanceid", "=", procInstId);
        QFilter q2 = new QFilter("taskdefinitionkey", "=", cellId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hitaskinst", "id,endtime", new QFilter[]{q1, q2});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.get("endtime") == null) {
                    Long taskId = dynamicObject.getLong("id");
                    taskIds.add(taskId);
                }
            }
        }
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        List<IApprovalRecordItem> records = wfService.getTaskService().getCoordinatorRecordByTaskIdsCmd(taskIds);
        coordinateInfoTagTransform(records);
        Map<String, Object> ret = new HashMap<>();
        // Example: procInstId "1001" and cellId "UserTask1" give key "coordinate_1001_UserTask1".
        ret.put("coordinate_" + procInstId + "_" + cellId, records);

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getKey(), "showCoordinateInfo", new Object[]{ret});
    }

    /**
     * 展示加签记录
     *
     * @param taskId 任务ID
     * @param userId 用户ID
     */
    public void showCoordinateInfo(String taskId, String userId) {
        // A blank taskId or userId shows a message and stops before any service call; the userId
        // is only used to build the reply key.
        if (StringUtils.isBlank(taskId)) {
            this.getView().showMessage(ResManager.loadKDString("taskID不能为空，请联系管理员。", "WorkflowDesigner_6",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(userId)) {
            this.getView().showMessage(ResManager.loadKDString("用户的userID为空，请联系管理员。", "WorkflowDesigner_7",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }
        injectArchiveRouteInfo();

        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        // taskId must parse as a Long; the blank check above doesn't catch non-numeric text.
        List<IApprovalRecordItem> records = wfService.getTaskService().getCoordinatorRecordCmd(Long.valueOf(taskId));
        coordinateInfoTagTransform(records);
        SignatureUtils.handleApprovalRecordSignatureUrl(records);
        Map<String, Object> ret = new HashMap<>();
        // Example: taskId "5" and userId "7" give key "coordinate_5_7".
        ret.put("coordinate_" + taskId + "_" + userId, records);

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(getKey(), SHOWCOORDINATEINFO, new Object[]{ret});
    }

    /**
     * 显示转签记录
     *
     * @param taskId     任务ID
     * @param userId     用户ID
     * @param coordinate 是否显示加签记录
     */
    public void showTransferRecord(String taskId, String userId, boolean coordinate) {
        // Delegates entirely; the coordinate flag is passed through unchanged.
        ApprovalPluginUtil.showTransferRecord(getView(), taskId, userId, coordinate);
    }

    /**
     * 清理展开收起状态
     */
    public void cleanRecordsState() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Sends no arguments; the client resets the expand and collapse state of the record
        // panels.
        proxy.invokeControlMethod(getKey(), "cleanRecordsState", new Object[]{});
    }

    /**
     * 渲染提示html
     *
     * @param param html值
     */
    public void renderTooltipData(Map<String, Object> param) {
        // A null view means no forwarding to a parent form.
        this.notify("renderTooltipData", param, null);
    }

    /**
     * 打开协作群
     *
     * @param openIds   用户openId集合
     * @param groupName 群名称
     */
    public void openYzjChat(List<String> openIds, String groupName) {
        //排除本人之后打开协作群
        String currentOpenId = RequestContext.get().getUserOpenId();
        // Removes the current user's openId from the caller's list, which must therefore be
        // mutable. If nobody else remains, no chat is opened.
        openIds.remove(currentOpenId);
        if (!openIds.isEmpty()) {
            YzjChat chat = new YzjChat();
            chat.setView(this.getView());
            // The only parameter sent marks the chat as opened from a click.
            LinkedHashMap param = new LinkedHashMap<>(1);
            param.put("clickScene", "chat");
            chat.openChat(openIds.toArray(new String[openIds.size()]), groupName, param);
        }
    }

    /**
     * 点击自定义链接打开form表单
     *
     * @param params 参数
     */
    public void clickCustomizeLink(Map<String, String> params) {
        // Delegates with the raw string map from the client.
        DesignerPluginUtil.showCustomizedForm(this.getView(), params);
    }

    /**
     * 展示tips表单
     *
     * @param params 展示的表单数据
     * @param elementId 节点id
     * @param triggerType 触发方式
     */
    public void showFormByTips(String params,String elementId, String triggerType) {
        // An empty params string shows an error naming this control and stops.
        if (WfUtils.isEmpty(params)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("控件“%s”显示tips属性params不能为空。",
                    "WorkflowDesigner_12", "bos-wf-formplugin", new Object[0]), getKey()));
            return;
        }
        // The event is created here but not dispatched, so its form parameter is used only if it
        // already has one; otherwise a new FormShowParameter is built.
        BeforeShowTipsEvent event = new BeforeShowTipsEvent(this);
        FormShowParameter formShowParameter = event.getFormshowParameter();
        if (formShowParameter == null) {
            formShowParameter = new FormShowParameter();
        }
        // elementId goes into the open style's custom params, separate from the form custom params
        // set below.
        HashMap<String, String> custParam = new HashMap<String, String>();
        custParam.put("elementId", elementId);
        // params must be a JSON object string; cellId and pageId become the form's custom params,
        // replacing any already set.
        JSONObject map = (JSONObject) JSONObject.parse(params);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("cellId", map.getString("cellId"));
        param.put("pageId", map.getString("pageId"));
        formShowParameter.setCustomParams(param);

        // 展示单据摘要的页面
        String type = map.getString("type");
        // Only "billSummary" and "floatLayer" types open a form; any other type does nothing.
        if ("billSummary".equals(type)) {
            showBillSummaryPage(formShowParameter, custParam, map);
        }else if ("floatLayer".equals(type)){
            // 展示浮层的页面
            showFloatLayerPage(formShowParameter, custParam, map);
        }
    }


    /**
     * 展示单据摘要的页面
     * @param formShowParameter
     * @param custParam
     * @param map
     */
    private void showBillSummaryPage(FormShowParameter formShowParameter, HashMap<String, String> custParam, JSONObject map) {
        OpenStyle style = new OpenStyle();
        StyleCss cssStyle = new StyleCss();
        // The popup height comes straight from the JSON; a missing key gives null.
        cssStyle.setHeight(map.getString("height"));
        style.setInlineStyleCss(cssStyle);

        // The form is shown as a tooltip anchored to this control's key.
        style.setShowType(ShowType.ToolTips);
        formShowParameter.setOpenStyle(style);
        formShowParameter.getOpenStyle().setCustParam(custParam);
        formShowParameter.getOpenStyle().setTargetKey(getKey());
        initBillSummaryInfo(map, formShowParameter);
    }

    /**
     * 获取单据摘要详细数据
     * @param map
     * @param formShowParameter
     */
    private void initBillSummaryInfo(JSONObject map, FormShowParameter formShowParameter) {
        // Missing keys give null ids, which are passed to the history service as is.
        Long historicActivityInstanceId = map.getLong("historicActivityInstanceId");
        Long procInstId = map.getLong("procInstId");
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        HistoricActivityInstanceEntity hiActInst = wfService.getHistoryService().getHistoricActivityByProcessInstanceIdAndActivityInstId(procInstId, historicActivityInstanceId);
        Long procdefId = hiActInst.getProcessDefinitionId();
        String cellId = hiActInst.getActivityId();
        String entityNumber = hiActInst.getEntityNumber();
        String businessKey = hiActInst.getBusinessKey();
        // The model is resolved from both the definition and the instance so the node's summary
        // setting matches what ran.
        BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(procdefId, procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(cellId);
        // 取bpmnModel上的单据摘要配置
        String bizFlowBillSumary = ViewFlowchartUtil.getBizFlowBillSummary(bpmnModel, flowElement, entityNumber);
        if (WfUtils.isEmpty(bizFlowBillSumary)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请按要求配置节点上的“业务流侧边栏单据摘要”。", "WorkflowDesigner_0",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }

        // All three filters must match: bill type, summary number, and the flowchart summary
        // scene. The row is read from cache.
        QFilter billTypeFilter = new QFilter("billtype", "=", entityNumber);
        QFilter enableFilter = new QFilter("number", "=", bizFlowBillSumary);
        QFilter sceneFilter = new QFilter("scene", "=", BillSummaryType.flowchartSummary.name());// 流程图使用的单据摘要配置
        DynamicObject billSummaryInfo = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg", new QFilter[]{billTypeFilter, enableFilter, sceneFilter});
        if (billSummaryInfo == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("节点上的业务流侧边栏单据摘要(%s)不存在或使用场景不匹配，请自行检查。", "WorkflowDesigner_10",
                    "bos-wf-formplugin", new Object[0]),bizFlowBillSumary));
            return;
        }
        formShowParameter.setCustomParam("bizFlowBillSummary", bizFlowBillSumary);
        formShowParameter.setCustomParam("businessKey", businessKey);
        formShowParameter.setCustomParam("entityNumber", entityNumber);
        // The form opened is the template number stored on the matched configuration row.
        formShowParameter.setFormId(billSummaryInfo.getString("summarytplnum"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * 展示浮层
     * @param formShowParameter
     * @param custParam
     * @param map
     *
     */
    private void showFloatLayerPage(FormShowParameter formShowParameter, HashMap<String, String> custParam, JSONObject map){
        //判断该节点或子流程节点是否是处理/处理中状态
        String cellId = map.getString("cellId");
        String procInstId = map.getString("procInstId");
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        // procInstId must be numeric; a missing or bad value throws here.
        BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(null, Long.valueOf(procInstId));
        FlowElement flowElement = bpmnModel.getFlowElement(cellId);
        String floatLayerBillSummary = null;
        // Only UserTask and CallActivity nodes carry a float layer summary; for other node types,
        // or an empty setting, nothing is shown.
        if (flowElement instanceof UserTask) {
            floatLayerBillSummary = ((UserTask) flowElement).getFloatLayerBillSummary();
        } else if (flowElement instanceof CallActivity) {
            floatLayerBillSummary = ((CallActivity) flowElement).getFloatLayerBillSummary();
        }
        if (WfUtils.isEmpty(floatLayerBillSummary)) {
            return;
        }
        // Float layers are considered only for nodes that have historic activity records in this
        // instance.
        List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = wfService.getHistoryService()
                .getHistoricActivityByProcessInstanceIdAndActivityId(Long.valueOf(procInstId), cellId);
        if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
            List<String> filterEntityNumbers = ViewFlowchartUtil.getFilterEntityNumbers(Long.valueOf(procInstId), cellId);
            boolean needShowFlowFloatLayer = false;
            for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
                // A layer is shown only if some activity's entity number is in the node's filter
                // list and WfUtils.exist holds for that entity and business key.
                if (filterEntityNumbers.contains(historicActivityInstanceEntity.getEntityNumber())
                        && WfUtils.exist(historicActivityInstanceEntity.getEntityNumber(), historicActivityInstanceEntity.getBusinessKey())) {
                    needShowFlowFloatLayer = true;
                    break;
                }
            }
            if (needShowFlowFloatLayer) {
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.ToolTips);
                // Adds to the custom params map set in showFormByTips, so cellId and pageId travel
                // with procInstId.
                formShowParameter.getCustomParams().put("procInstId", procInstId);
                formShowParameter.setOpenStyle(style);
                formShowParameter.getOpenStyle().setCustParam(custParam);
                formShowParameter.getOpenStyle().setTargetKey(getKey());
                // Float layers always use this fixed template form, unlike bill summaries, whose
                // form comes from configuration.
                formShowParameter.setFormId("bpm_floatlayertpl_default");
                this.getView().showForm(formShowParameter);
            }
        }
    }


    /**
     * 在页面上渲染
     *
     * @param data 摘要内容
     */
    public void showBillSummaryInfo(Map<String, Object> data) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Pushes summary content produced elsewhere to the client under this control's key.
        proxy.invokeControlMethod(getKey(), "showBillSummaryInfo", new Object[]{data});
    }

    /**
     * 注入归档路由信息
     */
    private void injectArchiveRouteInfo() {
        // Applied to the view so the service queries that follow can be routed to archived data.
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
    }

    /**
     * 审批加签标签转义
     *
     * @param records
     */
    private void coordinateInfoTagTransform(List<IApprovalRecordItem> records) {
        // Null or empty input is a no-op.
        if (records == null || records.isEmpty()) return;
        for (IApprovalRecordItem record : records) {
            // Only concrete ApprovalRecordItem entries are rewritten, in place; other
            // implementations pass through unchanged.
            if (record instanceof ApprovalRecordItem) {
                ApprovalRecordItem recordItem = (ApprovalRecordItem) record;
                // Blank messages and opinions are skipped, so only text that is present goes
                // through the HTML adapter.
                if (StringUtils.isNotBlank(recordItem.getMessage())) {
                    recordItem.setMessage(ApprovalRecordHtmlAdapter.adaptHtml(recordItem.getMessage()));
                }
                if (StringUtils.isNotBlank(recordItem.getCoordInviteOpinion())) {
                    recordItem.setCoordInviteOpinion(ApprovalRecordHtmlAdapter.adaptHtml(recordItem.getCoordInviteOpinion()));
                }
            }
        }
    }
}
