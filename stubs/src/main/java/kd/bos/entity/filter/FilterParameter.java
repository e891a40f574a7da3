// Stand-in for the host platform: the filter conditions of a list query. Its JSON form (ControlTypes) holds
// "filters": [{"property", "cp", "value"}].
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Read from JSON: one condition per map. */
    public void setFilters(List<Map<String, Object>> filters) {
        for (Map<String, Object> filter : filters) {
            qFilters.add(new QFilter((String) filter.get("property"), (String) filter.get("cp"), filter.get("value")));
        }
    }
}
