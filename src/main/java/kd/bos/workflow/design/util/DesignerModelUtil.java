package kd.bos.workflow.design.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Helpers that open the designer pages of process models.
 */
public class DesignerModelUtil {

    private DesignerModelUtil() {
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
