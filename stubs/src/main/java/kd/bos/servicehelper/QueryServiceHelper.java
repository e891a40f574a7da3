// Stand-in for the host platform: queries on the in-memory store. A selected field that names an entry of
// the rows ("entryentity" or "entryentity.field") gives one result row per entry row, as the platform's
// query joins the entry. A data-set query with aggregates ("sum(field) alias", count, max, min) gives one row of
// them over the matching rows.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private static final Pattern AGGREGATE = Pattern.compile("(sum|count|max|min)\\((\\w+)\\)\\s+(\\w+)");

    /**
     * The matching rows with the selected fields ("field" or "field alias"), or, when the fields are aggregates
     * ("sum(amount) first"), one row of them; the algorithm key only names the query, the stand-in keeps the store's
     * order.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = Store.query(entity, filters);
        List<Map<String, Object>> result = new ArrayList<>();
        if (AGGREGATE.matcher(selectFields).find()) {
            Map<String, Object> aggregates = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                Matcher m = AGGREGATE.matcher(field.trim());
                if (m.matches()) {
                    aggregates.put(m.group(3).toUpperCase(), aggregate(m.group(1), m.group(2), rows));
                }
            }
            result.add(aggregates);
        } else {
            for (DynamicObject row : rows) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : selectFields.split(",")) {
                    String[] parts = field.trim().split("\\s+");
                    values.put(parts[parts.length - 1].toUpperCase(), row.get(parts[0]));
                }
                result.add(values);
            }
        }
        return Store.dataSet(result);
    }

    private static Object aggregate(String function, String field, List<DynamicObject> rows) {
        BigDecimal result = null;
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            if (value == null) {
                continue;
            }
            BigDecimal number = "count".equals(function) ? BigDecimal.ONE : new BigDecimal(value.toString());
            result = result == null ? number : "max".equals(function) ? result.max(number) : "min".equals(function) ? result.min(number) : result.add(number);
        }
        return result == null && "count".equals(function) ? BigDecimal.ZERO : result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /** True when the entity holds a row with this key. */
    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }

    /** The first matching row with the named fields, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching rows with the named fields (comma-separated) only. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : Store.query(entity, filters)) {
            String entry = entryOf(row, fields);
            if (entry == null) {
                result.add(pick(row, fields, null, null));
                continue;
            }
            for (Object entryRow : (List<?>) row.get(entry)) {
                result.add(pick(row, fields, entry, entryRow instanceof DynamicObject ? (DynamicObject) entryRow : new DynamicObject((Map<String, ?>) entryRow)));
            }
        }
        return result;
    }

    /**
     * The first rows in the order ("field" or "field desc", the first field only), at most top of them
     * (top <= 0: all).
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>(query(entity, fields + (orderBy == null ? "" : "," + orderBy.trim().split("[ ,]")[0]), filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split(",")[0].trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable<Object>) comparable(row.get(order[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Comparable<Object> comparable(Object value) {
        if (value instanceof java.util.Date) {
            return (Comparable<Object>) (Object) Long.valueOf(((java.util.Date) value).getTime());
        }
        return value instanceof Number ? (Comparable<Object>) (Object) Long.valueOf(((Number) value).longValue()) : (Comparable<Object>) value;
    }

    /** The entry (a list of rows in the row) that a selected field names, or null. */
    private static String entryOf(DynamicObject row, String fields) {
        for (String field : fields.split(",")) {
            String head = field.trim().split("\\.")[0];
            Object value = head.isEmpty() ? null : row.get(head);
            if (value instanceof List && !((List<?>) value).isEmpty()
                    && (((List<?>) value).get(0) instanceof DynamicObject || ((List<?>) value).get(0) instanceof Map)) {
                return head;
            }
        }
        return null;
    }

    private static DynamicObject pick(DynamicObject row, String fields, String entry, DynamicObject entryRow) {
        DynamicObject picked = new DynamicObject();
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (name.isEmpty()) {
                continue;
            }
            if (entry != null && name.equals(entry)) {
                picked.set(name, entryRow.getPkValue());
            } else if (entry != null && name.startsWith(entry + ".")) {
                picked.set(name, entryRow.get(name.substring(entry.length() + 1)));
            } else {
                picked.set(name, row.get(name));
            }
        }
        return picked;
    }
}
