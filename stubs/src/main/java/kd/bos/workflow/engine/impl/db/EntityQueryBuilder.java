// Stand-in for the workflow engine: a query on a stored engine entity, built from equality filters.
package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class EntityQueryBuilder<T> {
    private final String entityNumber;
    private final List<QFilter> filters = new ArrayList<>();

    public EntityQueryBuilder(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public EntityQueryBuilder<T> addFilter(String property, Object value) {
        filters.add(new QFilter(property, "=", value));
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }
}
