package kd.bos.workflow.design.util;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.workflow.engine.WfUtils;

/**
 * Change logs of workflow base data: a snapshot of the entries is cached when the form opens and
 * compared with the entries after a save.
 */
public class BaseChangeLogsUtil {

    private static final String CACHE_PREFIX = "baseChangeLog_";

    private BaseChangeLogsUtil() {
    }

    /**
     * Caches the opening snapshot of the entries under a key derived from cacheKey.
     */
    public static void putBaseModelCache(IFormView view, String cacheKey, IBaseChangeLogCallBack callBack) {
        view.getPageCache().put(CACHE_PREFIX + cacheKey, callBack.getModelArray().toJSONString());
    }

    /**
     * Writes a change log of the record pkId when its entries differ from the cached snapshot, then
     * caches the current entries as the new snapshot.
     */
    public static void addBaseLog(IFormView view, String cacheKey, String formId, String pkId, IBaseChangeLogCallBack callBack) {
        String before = view.getPageCache().get(CACHE_PREFIX + cacheKey);
        String after = callBack.getModelArray().toJSONString();
        if (!after.equals(before)) {
            WfUtils.addOpLog(formId, "save", new MultiLangEnumBridge("保存", "BaseChangeLogsUtil_1", "bos-wf-formplugin"),
                    new MultiLangEnumBridge("编码为[%1$s]的数据变更，变更前：%2$s，变更后：%3$s", "BaseChangeLogsUtil_2", "bos-wf-formplugin"),
                    pkId, before == null ? "[]" : before, after);
        }
        view.getPageCache().put(CACHE_PREFIX + cacheKey, after);
    }

    /**
     * A multi-language text holding the same text in the current language.
     */
    public static ILocaleString newMultiLangString(String text) {
        return new LocaleString(text);
    }
}
