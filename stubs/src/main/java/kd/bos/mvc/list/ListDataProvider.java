// Stand-in for the host platform: what reads a page of a list's data. The host's own provider reads the list's
// entity from the store with the provider's filters and order ("field [asc|desc]"); list plug-ins may subclass it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private String entityId;

    /** Host side: the entity of the list and the order it asks for. */
    public void bind(String entityId, String orderByExpr) {
        this.entityId = entityId;
        this.orderByExpr = orderByExpr;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addQFilters(QFilter filter) {
        qFilters.add(filter);
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return page(Store.query(entityId, qFilters.toArray(new QFilter[0])), start, limit, orderByExpr);
    }

    public int getRealCount() {
        return Store.query(entityId, qFilters.toArray(new QFilter[0])).size();
    }

    /** The rows from start (at most limit of them), sorted by the order ("field [asc|desc]", or none). */
    public static DynamicObjectCollection page(List<DynamicObject> rows, int start, int limit, String orderBy) {
        List<DynamicObject> sorted = new ArrayList<>(rows);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> String.valueOf(row.get(parts[0])));
            sorted.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < sorted.size() && i < start + limit; i++) {
            page.add(sorted.get(i));
        }
        return page;
    }
}
