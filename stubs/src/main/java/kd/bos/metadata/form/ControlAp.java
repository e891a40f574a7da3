// Stand-in for the host platform: the metadata of a control of a form (its id, key, name, size, colours, style,
// visibility and lock). createControl gives what the client gets to draw it, buildRuntimeControl the server's control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private String foreColor;
    private int fontSize;
    private Style style;
    private String visible;
    private String lock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The statuses in which the control shows ("" = none: hidden). */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The statuses in which the control is locked ("" = none: editable; "new,edit", ...). */
    public void setLock(String lock) {
        this.lock = lock;
    }

    /** What the client gets: the control's type and its set properties. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        put(control, "key", key);
        put(control, "name", name == null ? null : name.getLocaleValue());
        put(control, "width", width == null ? null : width.getLocaleValue());
        put(control, "height", height == null ? null : height.getLocaleValue());
        put(control, "foreColor", foreColor);
        put(control, "fontSize", fontSize == 0 ? null : fontSize);
        put(control, "style", style);
        put(control, "visible", visible);
        put(control, "lock", lock);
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
        control.setKey(key);
        return control;
    }
}
