// Stand-in for the host platform: resource texts; this stand-in keeps no bundles and gives the default text,
// with the arguments put in its {0}, {1}... places.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /** The default text as the Chinese text of a locale string. */
    public static LocaleString getLocaleString(String text, String key, String project) {
        LocaleString value = new LocaleString();
        value.put("zh_CN", text);
        return value;
    }

    /** The default text with the arguments put in its %s places. */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
