// Stand-in for the host platform: which plug-in hears that a shown form closed, under which action id.
package kd.bos.form;

import com.alibaba.fastjson.annotation.JSONField;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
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
