// Stand-in for the host platform: hands an event to every plug-in of a view, in the layout's order. A custom
// event fired from a view is recorded on it (customEvents: key, eventName, eventArgs).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;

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
        if (args.getSource() instanceof FormView) {
            Map<String, Object> fired = new LinkedHashMap<>();
            fired.put("key", args.getKey());
            fired.put("eventName", args.getEventName());
            fired.put("eventArgs", args.getEventArgs());
            ((FormView) args.getSource()).getRecord().add("customEvents", fired);
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.customEvent(args);
        }
    }
}
