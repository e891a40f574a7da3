// Stand-in for the host platform: a text per language; the current language comes from RequestContext.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            for (Map.Entry<String, ?> e : ((Map<String, ?>) (Map) map).entrySet()) {
                text.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        return text;
    }

    private static String lang() {
        return RequestContext.get().getLang().name();
    }

    @Override
    public String getLocaleValue() {
        String value = get(lang());
        return value != null ? value : get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put(lang(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
