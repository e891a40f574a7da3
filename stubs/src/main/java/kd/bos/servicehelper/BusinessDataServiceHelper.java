// Stand-in for the host platform: loads business data from the in-memory store. A loaded row is a copy,
// so changing it leaves the store alone until it is saved.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The bill of the entity with this key (its type named by the entity), or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = copy(Store.find(entity, pk));
        if (row != null) {
            row.setEntityName(entity);
        }
        return row;
    }

    /** The row with this key (its named fields are all there), or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectors) {
        return loadSingle(pk, entity);
    }

    /** The rows with these keys, of the type's entity, in store order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[] {new QFilter("id", "in", java.util.Arrays.asList(pks))});
    }

    /** Writes the rows into the store under the type's entity (a row with a known key replaces the stored one). */
    public static void save(DynamicObjectType type, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(type.getName(), row);
        }
    }

    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, filters);
        DynamicObject row = rows.isEmpty() ? null : copy(rows.get(0));
        if (row != null) {
            row.setEntityName(entity);
        }
        return row;
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectors, QFilter[] filters) {
        return loadSingle(entity, selectors, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** The row with this key (its named fields are all there), or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectors) {
        return loadSingle(pk, entity);
    }

    /** The rows that pass the filters, by key, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, filters);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(rows.get(i));
        }
        return result;
    }

    /** Entry rows as read from a run file: a list of maps. */
    private static boolean isRowList(Object value) {
        return value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject copy(DynamicObject row) {
        if (row == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection || isRowList(value)) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object item : (List<Object>) value) {
                    rows.add(copy(item instanceof DynamicObject ? (DynamicObject) item : new DynamicObject((Map<String, ?>) item)));
                }
                value = rows;
            }
            copy.set(e.getKey(), value);
        }
        return copy;
    }
}
