package kd.bos.workflow.design.util;

import java.util.regex.Pattern;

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

    /**
     * True when the whole input matches the regular expression; a null input never matches.
     */
    public static boolean matchPattern(String regex, String input) {
        return input != null && Pattern.compile(regex).matcher(input).matches();
    }
}
