// Stand-in for the host platform: form configurations, from the program's layouts (plug-ins, entity) and
// the store (bos_entityobject: id = form number, bizappid; bos_devportal_bizapp: id, number).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.Plugin;
import kd.bos.host.Layout;
import kd.bos.host.Store;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        List<Plugin> plugins = new ArrayList<>();
        Layout layout = formId == null ? null : Layout.load(formId);
        if (layout != null) {
            for (String name : layout.plugins) {
                plugins.add(new Plugin(name));
            }
        }
        String appNumber = null;
        DynamicObject entity = formId == null ? null : Store.find("bos_entityobject", formId);
        if (entity != null) {
            DynamicObject app = Store.find("bos_devportal_bizapp", entity.get("bizappid"));
            appNumber = app == null ? null : app.getString("number");
        }
        FormConfig config = new FormConfig(plugins, appNumber);
        config.setModelType(layout == null ? null : layout.modelType);
        config.setEntityTypeId(layout != null ? layout.entity : formId);
        return config;
    }
}
