package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;

/**
 * Base of the node-property pages inside the workflow designer. The designer opens such a page for the
 * selected cell with the custom params stencilType, stencilTemplate (the node template number, may be
 * absent), modelType, cellProperties (the cell's properties) and processProperties (the properties of
 * the process node); both property sets come as a map or as its JSON text.
 */
public abstract class AbstractWorkflowConfigurePlugin extends AbstractWorkflowPlugin {

    protected String stencilType;
    protected String stencilTemplate;
    protected String modelType;

    private JSONObject cellProperties;
    private JSONObject processProperties;
    private final Set<String> handleProperties = new LinkedHashSet<>();

    /**
     * Reads the selected cell's stencil type, template number and model type from the page's params.
     */
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter parameter = getView().getFormShowParameter();
        stencilType = (String) parameter.getCustomParam("stencilType");
        stencilTemplate = (String) parameter.getCustomParam("stencilTemplate");
        modelType = (String) parameter.getCustomParam("modelType");
    }

    /**
     * Registers keys of the page that the page handles itself.
     */
    protected void addHandleProperties(String... keys) {
        Collections.addAll(handleProperties, keys);
    }

    /**
     * The properties of the selected cell (empty when the designer passed none); the same object on
     * every call, so changes stay with the page.
     */
    protected JSONObject getCellProperties() {
        if (cellProperties == null) {
            cellProperties = toJson(getView().getFormShowParameter().getCustomParam("cellProperties"));
        }
        return cellProperties;
    }

    /**
     * The properties of the process node of the model (processType, ...).
     */
    protected Map<String, Object> getProcessProperties() {
        if (processProperties == null) {
            processProperties = toJson(getView().getFormShowParameter().getCustomParam("processProperties"));
        }
        return processProperties;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJson(Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        return value instanceof String ? JSON.parseObject((String) value) : new JSONObject();
    }
}
