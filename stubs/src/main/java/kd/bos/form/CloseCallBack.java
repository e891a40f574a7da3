// Stand-in for the host platform: which plug-in hears that a shown form closed, under which action id.
package kd.bos.form;

import com.alibaba.fastjson.annotation.JSONField;

public class CloseCallBack {
    private final Object plugin;
    private String actionId;
    private String controlKey;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** A callback that a control sets up: its control key and action id are set afterwards. */
    public CloseCallBack() {
        this(null, null);
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /** The control (an ICloseCallBack) that hears the close instead of a plug-in. */
    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    /** Not part of the callback's JSON form: the plug-in is found again by the host. */
    @JSONField(serialize = false)
    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
