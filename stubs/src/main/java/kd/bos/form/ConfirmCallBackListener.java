// Stand-in for the host platform: which plug-in hears the answer of a confirm box, under which id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;
    private final String className;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (IFormPlugin) null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    /** The answer goes to the view's plug-in of this class. */
    public ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.plugin = null;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }
}
