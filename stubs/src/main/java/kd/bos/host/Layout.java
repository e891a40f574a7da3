// Host stand-in: a form's layout, read from forms/<formId>.json on the class path: the kind of view,
// the entity it saves to, its plug-ins in order, its controls (key and type), head fields and entries.
// A field type is "text" (the default), "basedata:<entity>", "multilang", "boolean", "combo", "date",
// "string" (a text property that keeps any value given as its text); "combo:<value>" is a combo whose
// default value is <value>. "modelType" is the form's model type (by default its kind; a mobile form says
// e.g. "mobilebill"); "operations" declares the form's operations run by a class (see Operations).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Layout {
    public final String formId;
    public final String kind;
    public final String entity;
    public final String modelType;
    public final List<String> plugins = new ArrayList<>();
    /** control key -> control type */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** control key -> its other settings (e.g. refDisplayProp of a BasedataPropEdit), set on the control */
    public final Map<String, JSONObject> controlSettings = new LinkedHashMap<>();
    /** toolbar item key -> toolbar key (also: a container's item -> the container) */
    public final Map<String, String> toolbarItems = new LinkedHashMap<>();
    /** head field -> type */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** entry -> (field -> type) */
    public final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    /** operation key -> {class, parameterClass, parameter} */
    public final Map<String, JSONObject> operations = new LinkedHashMap<>();

    private Layout(String formId, JSONObject json) {
        this.formId = formId;
        this.kind = json.getString("kind") == null ? "form" : json.getString("kind");
        this.entity = json.getString("entity") == null ? formId : json.getString("entity");
        this.modelType = json.getString("modelType") == null ? kind : json.getString("modelType");
        JSONObject operationList = json.getJSONObject("operations");
        if (operationList != null) {
            operationList.forEach((key, operation) -> operations.put(key, (JSONObject) operation));
        }
        JSONArray pluginList = json.getJSONArray("plugins");
        if (pluginList != null) {
            plugins.addAll(pluginList.toJavaList(String.class));
        }
        JSONArray controlList = json.getJSONArray("controls");
        if (controlList != null) {
            for (int i = 0; i < controlList.size(); i++) {
                JSONObject control = controlList.getJSONObject(i);
                controls.put(control.getString("key"), control.getString("type"));
                JSONObject settings = new JSONObject(new LinkedHashMap<>(control));
                settings.keySet().removeAll(java.util.Arrays.asList("key", "type", "items"));
                if (!settings.isEmpty()) {
                    controlSettings.put(control.getString("key"), settings);
                }
                JSONArray items = control.getJSONArray("items");
                if (items != null) {
                    for (Object item : items) {
                        toolbarItems.put(item.toString(), control.getString("key"));
                    }
                }
            }
        }
        JSONObject head = json.getJSONObject("fields");
        if (head != null) {
            head.forEach((k, v) -> fields.put(k, String.valueOf(v)));
        }
        JSONObject entryList = json.getJSONObject("entries");
        if (entryList != null) {
            entryList.forEach((entry, entryFields) -> {
                Map<String, String> types = new LinkedHashMap<>();
                ((JSONObject) entryFields).forEach((k, v) -> types.put(k, String.valueOf(v)));
                entries.put(entry, types);
            });
        }
    }

    /** A layout given as JSON (e.g. of a page that a run plays, or a bill page open beside the form). */
    public static Layout of(String formId, JSONObject json) {
        return new Layout(formId, json);
    }

    /** The layout of the form, or null when the program holds none. */
    public static Layout load(String formId) {
        try (InputStream in = Layout.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return new Layout(formId, JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entry that holds the field, or null for a head field. */
    public String entryOf(String field) {
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            if (entry.getValue().containsKey(field)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String typeOf(String field) {
        String entry = entryOf(field);
        String type = entry == null ? fields.get(field) : entries.get(entry).get(field);
        return type == null ? "text" : type;
    }
}
