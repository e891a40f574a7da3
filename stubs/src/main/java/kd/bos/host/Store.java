// Host stand-in: the in-memory data of one run (entity rows, SQL tables in H2, granted permissions)
// and the log of every state-changing call that the project makes on the host or the engine.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final List<Map<String, Object>> LOG = new ArrayList<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static final List<Object> PERMS = new ArrayList<>();
    private static final Map<String, Object> CONFIG = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(900000000000L);
    private static Connection db;

    private Store() {
    }

    /** Empties the store for a new run. */
    public static void reset() {
        ENTITIES.clear();
        LOG.clear();
        CHANGED.clear();
        PERMS.clear();
        CONFIG.clear();
        try {
            if (db != null) {
                db.close();
            }
            db = null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static List<DynamicObject> rows(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** Adds a row; whole numbers are kept as Long, as the platform's keys and integer fields are. */
    public static void addRow(String entity, Map<String, ?> values) {
        rows(entity).add(storeRow(values));
    }

    /**
     * A row with whole numbers as Long, nested rows (maps with an id) as DynamicObjects and date-times
     * ({"$datetime": "yyyy-MM-dd HH:mm:ss"}) as Timestamps, as the platform holds them.
     */
    @SuppressWarnings("unchecked")
    private static DynamicObject storeRow(Map<String, ?> values) {
        DynamicObject row = new DynamicObject(values);
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof Integer) {
                e.setValue(Long.valueOf((Integer) e.getValue()));
            } else if (e.getValue() instanceof Map && ((Map<String, ?>) e.getValue()).containsKey("$datetime")) {
                e.setValue(java.sql.Timestamp.valueOf(((Map<String, ?>) e.getValue()).get("$datetime").toString()));
            } else if (e.getValue() instanceof Map && ((Map<String, ?>) e.getValue()).containsKey("id")) {
                e.setValue(storeRow((Map<String, ?>) e.getValue()));
            }
        }
        return row;
    }

    public static DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.testAll(filters, row)) {
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObject find(String entity, Object id) {
        QFilter[] filters = {new QFilter("id", "=", id)};
        DynamicObjectCollection rows = query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Inserts the row, or replaces the row with the same id; gives the id. */
    public static Object save(String entity, DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            id = newId();
            row.set("id", id);
        }
        DynamicObject old = find(entity, id);
        if (old != null) {
            rows(entity).set(rows(entity).indexOf(old), row);
        } else {
            rows(entity).add(row);
        }
        CHANGED.add(entity);
        return id;
    }

    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectCollection gone = query(entity, filters);
        rows(entity).removeAll(gone);
        if (!gone.isEmpty()) {
            CHANGED.add(entity);
        }
        return gone.size();
    }

    /** Records a call that changes state, with its arguments. */
    public static void log(String call, Object... args) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("call", call);
        entry.put("args", Arrays.asList(args));
        LOG.add(entry);
    }

    public static List<Map<String, Object>> getLog() {
        return LOG;
    }

    public static Map<String, Object> changedRows() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String entity : CHANGED) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : rows(entity)) {
                rows.add(row.getValues());
            }
            result.put(entity, rows);
        }
        return result;
    }

    public static void grant(Object perm) {
        PERMS.add(perm);
    }

    /** A permission item is granted when the run file lists it alone, or with the same app and entity. */
    public static boolean hasPerm(String appId, String entity, String item) {
        for (Object perm : PERMS) {
            if (item.equals(perm)) {
                return true;
            }
            if (perm instanceof Map) {
                Map<?, ?> p = (Map<?, ?>) perm;
                if (item.equals(p.get("item")) && (p.get("app") == null || p.get("app").equals(appId))
                        && (p.get("entity") == null || p.get("entity").equals(entity))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Map<String, Object> config() {
        return CONFIG;
    }

    /** Reads a store row onto a bean's fields. */
    public static <T> T toBean(DynamicObject row, Class<T> type) {
        return row == null ? null : new JSONObject(row.getValues()).toJavaObject(type);
    }

    public static <T> List<T> toBeans(List<DynamicObject> rows, Class<T> type) {
        List<T> beans = new ArrayList<>();
        for (DynamicObject row : rows) {
            beans.add(toBean(row, type));
        }
        return beans;
    }

    // ---- raw SQL, in an in-memory H2 database ----

    public static Connection db() {
        try {
            if (db == null) {
                db = DriverManager.getConnection("jdbc:h2:mem:;MODE=MySQL;DATABASE_TO_UPPER=TRUE");
            }
            return db;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the table from its first row's columns (text) and fills it. */
    public static void fillTable(String table, List<Map<String, Object>> rows) {
        if (rows.isEmpty()) {
            return;
        }
        List<String> columns = new ArrayList<>(rows.get(0).keySet());
        StringBuilder create = new StringBuilder("create table " + table + " (");
        StringBuilder insert = new StringBuilder("insert into " + table + " values (");
        for (int i = 0; i < columns.size(); i++) {
            create.append(i > 0 ? "," : "").append(columns.get(i)).append(" varchar(4000)");
            insert.append(i > 0 ? "," : "").append('?');
        }
        try {
            db().createStatement().execute(create.append(')').toString());
            for (Map<String, Object> row : rows) {
                update(insert.toString() + ")", columns.stream().map(row::get).toArray());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = db().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i] == null ? null : params[i].toString());
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Map<String, Object>> select(String sql, Object... params) {
        List<Map<String, Object>> result = new ArrayList<>();
        try (PreparedStatement ps = db().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    result.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public static DataSet dataSet(final List<Map<String, Object>> rows) {
        final Iterator<Map<String, Object>> it = rows.iterator();
        return new DataSet() {
            public Iterator<Row> iterator() {
                return new Iterator<Row>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Row next() {
                        return row(it.next());
                    }
                };
            }

            // Closing frees nothing in this stub, unlike the platform's DataSet, whose close
            // releases the resources that the data set holds.
            public void close() {
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return row(it.next());
            }
        };
    }

    private static Row row(final Map<String, Object> values) {
        return new MapRow(values);
    }

    /** The columns of a row that this store gave out. */
    public static Map<String, Object> values(Row row) {
        return ((MapRow) row).values;
    }

    private static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        public Object get(String field) {
            return values.get(field.toUpperCase());
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }
}
