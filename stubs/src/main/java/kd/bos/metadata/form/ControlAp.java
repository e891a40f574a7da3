// Stand-in for the host platform: the metadata of a control of a form, held as the property map that the
// client gets to draw it (id, key, name, size, colours, style, visibility, lock, ... as they are set).
// createControl gives that map with the control's type; buildRuntimeControl gives the server's control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T> extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getId() {
        return (String) get("id");
    }

    public void setId(String id) {
        put("id", id);
    }

    public String getKey() {
        return (String) get("key");
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setName(LocaleString name) {
        put("name", name == null ? null : name.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        put("width", width == null ? null : width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        put("height", height == null ? null : height.getLocaleValue());
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setShrink(int shrink) {
        put("shrink", shrink);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize == 0 ? null : fontSize);
    }

    public Style getStyle() {
        return (Style) get("style");
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    /** The statuses in which the control shows ("" = none: hidden). */
    public void setVisible(String visible) {
        put("visible", visible);
    }

    /** The statuses in which the control is locked ("" = none: editable; "new,edit", ...). */
    public void setLock(String lock) {
        put("lock", lock);
    }

    public void setControlLoading(boolean controlLoading) {
        put("controlLoading", controlLoading);
    }

    /** What the client gets: the control's type and its set properties. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        forEach((name, value) -> {
            if (value != null) {
                control.put(name, value);
            }
        });
        return control;
    }

    protected static void put(Map<String, Object> control, String name, Object value) {
        if (value != null) {
            control.put(name, value);
        }
    }

    /** The server's control of the metadata (a plain control with its key). */
    public Control buildRuntimeControl() {
        return keyed(new Control());
    }

    protected <C extends Control> C keyed(C control) {
        control.setKey(getKey());
        return control;
    }
}
