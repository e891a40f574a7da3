// Stand-in for the host platform: the metadata of a control built at run time, held as the property map that
// the client gets to draw it (key, name, size, style, ... as they are set).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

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

    public Style getStyle() {
        return (Style) get("style");
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }

    public void setControlLoading(boolean controlLoading) {
        put("controlLoading", controlLoading);
    }

    /** What the client gets to draw the control: its properties. */
    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(this);
    }
}
