// Stand-in for the workflow engine: joining texts per language.
package kd.bos.workflow.engine;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class WfMultiLangUtils {
    /** Per language: first, separator, second; the separator only between two non-empty texts. */
    public static ILocaleString jointILocaleString(ILocaleString first, ILocaleString second, String separator) {
        LocaleString result = new LocaleString();
        Set<String> langs = new LinkedHashSet<>();
        if (first != null) {
            langs.addAll(first.keySet());
        }
        if (second != null) {
            langs.addAll(second.keySet());
        }
        for (String lang : langs) {
            String a = first == null || first.get(lang) == null ? "" : first.get(lang);
            String b = second == null || second.get(lang) == null ? "" : second.get(lang);
            result.put(lang, a.isEmpty() || b.isEmpty() ? a + b : a + separator + b);
        }
        return result;
    }

    /** The caption of an approval page: the starter's name and the entity name. */
    public static ILocaleString getMultiLangValueCaption(ILocaleString startName, ILocaleString entityName) {
        return jointILocaleString(startName, entityName, " - ");
    }

    /** The text per language of a map ({"zh_CN": ...}), or null without one. */
    @SuppressWarnings("unchecked")
    public static ILocaleString getMultiLangValue(java.util.Map<String, ?> values) {
        return values == null ? null : kd.bos.dataentity.entity.LocaleString.fromMap((java.util.Map<String, String>) values);
    }
}
