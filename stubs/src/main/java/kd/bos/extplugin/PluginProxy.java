// Stand-in for the host platform: the extension plug-ins registered for an extension point
// (store rows bos_extplugin: extpoint, classname).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PluginProxy<T> {
    private final Class<T> type;
    private final String extPoint;

    private PluginProxy(Class<T> type, String extPoint) {
        this.type = type;
        this.extPoint = extPoint;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        return new PluginProxy<>(type, extPoint);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (DynamicObject row : Store.query("bos_extplugin", new QFilter[] {new QFilter("extpoint", "=", extPoint)})) {
            try {
                plugins.add(type.cast(Class.forName(row.getString("classname")).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return plugins;
    }
}
