// Stand-in for the host platform: hands an event to every plug-in of a view, in the layout's order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CustomEventArgs;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    /** The plug-in of that class, or null when the view has none. */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    /** Calls customEvent on each plug-in of the view. */
    public void fireCustomEvent(CustomEventArgs args) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.customEvent(args);
        }
    }
}
