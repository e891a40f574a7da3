package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * Plug-in of the PC approval page.
 */
public class ApprovalPagePluginNew extends ApprovalPluginNew {

    /**
     * The next nodes and the persons chosen for them on this page: the data items the page keeps in
     * its cache as "dataItems" (a list, or an object holding the list); none when the page has
     * none.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> buildDateItem() {
        String dataItems = getPageCache().get("dataItems");
        if (WfUtils.isEmpty(dataItems)) {
            return new ArrayList<>();
        }
        Object items = SerializationUtils.fromJsonString(dataItems, Object.class);
        if (items instanceof Map) {
            items = ((Map<String, Object>) items).get("dataItems");
        }
        return items instanceof List ? (List<Map<String, Object>>) items : new ArrayList<>();
    }
}
