package kd.bos.workflow.design.util;

import kd.bos.form.IFormView;

/**
 * Small helpers shared by the workflow form plug-ins.
 */
public class PluginUtil {

    private PluginUtil() {
    }

    /**
     * Hides the controls with the given keys on the view.
     */
    public static void setControlInvisible(IFormView view, String... keys) {
        view.setVisible(Boolean.FALSE, keys);
    }
}
