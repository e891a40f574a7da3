// Stand-in for the host platform: resource texts; this stand-in keeps no bundles and gives the default text.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        LocaleString value = new LocaleString();
        value.put("zh_CN", text);
        return value;
    }
}
