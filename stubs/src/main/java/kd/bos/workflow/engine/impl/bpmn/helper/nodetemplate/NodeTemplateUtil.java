// Stand-in for the workflow engine: node templates of the library (store entity wf_nodetemplate: number,
// stenciltype, ssccredit, plugins = [{type, pluginNumber, implementation}]).
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class NodeTemplateUtil {
    /** The extension plug-ins of the given type of every template of the node type. */
    @SuppressWarnings("unchecked")
    public static List<JSONObject> getExtPluginsByType(String stencilType, String pluginType) {
        List<JSONObject> result = new ArrayList<>();
        for (DynamicObject template : Store.query("wf_nodetemplate", new QFilter[] {new QFilter("stenciltype", "=", stencilType)})) {
            Object plugins = template.get("plugins");
            if (!(plugins instanceof Iterable)) {
                continue;
            }
            for (Object plugin : (Iterable<Object>) plugins) {
                JSONObject json = new JSONObject((Map<String, Object>) plugin);
                if (pluginType.equals(json.getString("type"))) {
                    json.put("nodeTemplateNum", template.getString("number"));
                    result.add(json);
                }
            }
        }
        return result;
    }

    /** Whether the template is a shared-service credit-control node. */
    public static boolean isSSCCredit(String nodeTemplateNumber, String stencilType) {
        QFilter[] filters = {new QFilter("number", "=", nodeTemplateNumber), new QFilter("stenciltype", "=", stencilType)};
        for (DynamicObject template : Store.query("wf_nodetemplate", filters)) {
            if (template.getBoolean("ssccredit")) {
                return true;
            }
        }
        return false;
    }

    /** Drops the cached extended map of the template for the model type (logged; no cache here). */
    public static void removeModelExtendedMap(String nodeTemplateNumber, String modelType) {
        Store.log("removeModelExtendedMap", nodeTemplateNumber, modelType);
    }
}
