package kd.bos.workflow.design.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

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
    }
}
