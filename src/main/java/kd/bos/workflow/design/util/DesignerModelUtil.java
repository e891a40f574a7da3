package kd.bos.workflow.design.util;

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
