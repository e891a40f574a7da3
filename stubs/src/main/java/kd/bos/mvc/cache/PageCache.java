// Stand-in for the host platform: a page cache held in memory. As the platform's, it also answers
// "FormShowParameter" with the page's show parameter as JSON (FormId, PageId, CustomParams) unless a value was put.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();
    private java.util.function.Supplier<String> showParameter;

    public PageCache(String pageId) {
    }

    /** Where the page's show parameter comes from (its view). */
    public void setShowParameter(java.util.function.Supplier<String> showParameter) {
        this.showParameter = showParameter;
    }

    @Override
    public String get(String key) {
        if ("FormShowParameter".equals(key) && !values.containsKey(key) && showParameter != null) {
            return showParameter.get();
        }
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        this.values.putAll(values);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(java.util.List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
