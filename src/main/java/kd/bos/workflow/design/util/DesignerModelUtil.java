package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.model.ShareConfig;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.validation.ValidationError;

/**
 * Helpers that open the designer pages of process models.
 */
public class DesignerModelUtil {

    private DesignerModelUtil() {
    }

    /**
     * Opens the bill (entity) picker. Params: NodeEntityNumbers, the entity numbers offered, and
     * isMultiSelect. It returns a map {name, number} to the plug-in's closedCallBack under
     * callbackId, or a list of such maps when several may be picked.
     */
    public static void openSelectEntitiesPageByCunstomerParams(IFormView view, IFormPlugin plugin, String callbackId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_selectentity");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        view.showForm(parameter);
    }

    /**
     * Opens the bill (entity) picker offering every entity. It returns a map {id, number, name} of
     * the picked bill to the plug-in's closedCallBack under callbackId.
     */
    public static void openSelectEntitiesPage(IFormView view, IFormPlugin plugin, String callbackId) {
        openSelectEntitiesPageByCunstomerParams(view, plugin, callbackId, new HashMap<String, Object>());
    }

    /**
     * Opens the model in the business-flow designer, in a main tab.
     */
    public static void openBizFlowDesigner(Long modelId, IFormView view) {
        openDesigner("ide_bizflowdesigner", modelId, view);
    }

    /**
     * Opens the model in the approval-flow designer, in a main tab.
     */
    public static void openAuditFlowDesigner(Long modelId, IFormView view) {
        openDesigner("ide_workflowdesigner", modelId, view);
    }

    /**
     * Opens the designer form on the model. Inside a tab control the designer opens in the
     * enclosing main view, and the action is sent there so that it shows up.
     */
    private static void openDesigner(String formId, Long modelId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("modelId", String.valueOf(modelId));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        IFormView tabView = getTabControlView(view);
        if (tabView != null) {
            tabView.showForm(parameter);
            view.sendFormAction(tabView);
        } else {
            view.showForm(parameter);
        }
    }

    /**
     * The enclosing main tab view of the view, or null when the view has no parent.
     */
    public static IFormView getTabControlView(IFormView view) {
        IFormView tabView = view.getParentView();
        while (tabView != null && tabView.getParentView() != null) {
            tabView = tabView.getParentView();
        }
        return tabView;
    }

    /**
     * Opens the dynamic configuration scheme of a definition in a main tab, with node itemId
     * preselected when it is given.
     */
    public static void openDynamicConfigScheme(String modelType, IFormView view, Long procDefId, Long schemeId, String itemId) {
        showDynamicConfigScheme(modelType, view, procDefId, schemeId, itemId);
    }

    /**
     * Opens the dynamic configuration scheme of a business-flow definition in a main tab and gives
     * the page id of the editor.
     */
    public static String openBizFlowDynamicConfigScheme(IFormView view, Long procDefId) {
        return showDynamicConfigScheme(ModelType.BizFlow.name(), view, procDefId, null, null);
    }

    /**
     * Opens the dynamic configuration scheme of an approval-flow definition in a main tab and gives
     * the page id of the editor.
     */
    public static String openAuditFlowDynamicConfigScheme(IFormView view, Long procDefId) {
        return showDynamicConfigScheme(ModelType.AuditFlow.name(), view, procDefId, null, null);
    }

    private static String showDynamicConfigScheme(String modelType, IFormView view, Long procDefId, Long schemeId, String itemId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_dynamicconfigscheme");
        parameter.setCustomParam("modelType", modelType);
        parameter.setCustomParam("procDefId", procDefId);
        parameter.setCustomParam("schemeId", schemeId);
        if (itemId != null) {
            parameter.setCustomParam("itemId", itemId);
        }
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
        // The page id is the one the parameter holds once the form is shown.
        return parameter.getPageId();
    }

    /**
     * Shows the findings of a process validation in the result dialog (wf_processvalidateinfo, the
     * findings as JSON in custom param validateResults). A validation without findings only tells
     * the user that it passed.
     */
    public static void showProcessValidateInfo(IFormPlugin plugin, List<ValidationError> result) {
        showProcessValidateInfo(plugin, result, null);
    }

    /**
     * Shows the findings as above; closing the dialog reaches the plug-in's closedCallBack under
     * callBackId.
     */
    public static void showProcessValidateInfo(IFormPlugin plugin, List<ValidationError> result, String callBackId) {
        IFormView view = plugin.getView();
        if (result == null || result.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("校验通过。", "DesignerModelUtil_1", "bos-wf-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_processvalidateinfo");
        parameter.setCaption(ResManager.loadKDString("校验结果", "DesignerModelUtil_2", "bos-wf-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("validateResults", SerializationUtils.toJsonString(result));
        if (callBackId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        }
        view.showForm(parameter);
    }

    /**
     * The shared properties of the domain model in the given share group (entity wf_sharedproperty:
     * domainmodeltype, sharegroup, propertyname, group, property, stenciltypes comma-joined), in their
     * stored order; an empty list when there are none.
     */
    public static List<ShareConfig> getDomainModelSharedProperties(String domainModelType, String shareGroup) {
        QFilter[] filters = new QFilter[] { new QFilter("domainmodeltype", "=", domainModelType),
                new QFilter("sharegroup", "=", shareGroup) };
        List<ShareConfig> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_sharedproperty", "propertyname,group,property,stenciltypes", filters)) {
            ShareConfig config = new ShareConfig();
            config.setPropertyName(row.getString("propertyname"));
            config.setGroup(row.getString("group"));
            config.setProperty(row.getString("property"));
            String stencilTypes = row.getString("stenciltypes");
            if (stencilTypes != null && !stencilTypes.isEmpty()) {
                config.setStencilTypes(new ArrayList<>(Arrays.asList(stencilTypes.split(","))));
            }
            configs.add(config);
        }
        return configs;
    }

    /**
     * The stencils on the palette of the designer form (entity wf_stencilconfig: designerform,
     * stenciltype, name, image, category, basetype, visible), in their stored order.
     */
    public static List<StencilConfig> getStencilConfigs(String designerFormId) {
        QFilter[] filters = new QFilter[] { new QFilter("designerform", "=", designerFormId) };
        List<StencilConfig> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_stencilconfig", "stenciltype,name,image,category,basetype,visible", filters)) {
            StencilConfig config = new StencilConfig();
            config.setId(row.getString("stenciltype"));
            config.setName(row.getString("name"));
            config.setImage(row.getString("image"));
            config.setCategory(row.getString("category"));
            config.setBaseType(row.getString("basetype"));
            config.setVisible(row.get("visible") == null || row.getBoolean("visible"));
            configs.add(config);
        }
        return configs;
    }

    /**
     * The id of the label that shows the stencil's name on the palette.
     */
    public static String getStencilLabelKey(String type) {
        return String.format("%s_label", type);
    }

    /**
     * The id of the image that shows the stencil on the palette.
     */
    public static String getStencilImageKey(String type) {
        return String.format("%s_image", type);
    }

    /**
     * The value under a dotted key ("service.entityId") of nested property maps, or null when a level
     * is missing.
     */
    @SuppressWarnings("unchecked")
    public static Object getProperty(Map<String, Object> properties, String key) {
        Object value = properties;
        for (String part : key.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(part);
        }
        return value;
    }

    /**
     * Sets the value under a dotted key ("controlIntensity.sequence"), creating the missing levels.
     */
    @SuppressWarnings("unchecked")
    public static void setProperty(Map<String, Object> properties, String key, Object value) {
        String[] parts = key.split("\\.");
        Map<String, Object> level = properties;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = level.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                level.put(parts[i], next);
            }
            level = (Map<String, Object>) next;
        }
        level.put(parts[parts.length - 1], value);
    }

    /**
     * Drops the extended map that the designer keeps of the node template, so that the designers of
     * the model type read the template anew.
     */
    public static void removeModelExtendedMapByNumber(String nodeNumber, String modelType) {
        NodeTemplateUtil.removeModelExtendedMap(nodeNumber, modelType);
    }
}
