// Stand-in for the host platform: a data row held as a map of property name to value.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The entity type the row was created for; null for a row read from the store or a map. */
    private DynamicObjectType type;

    public DynamicObject() {
    }

    /** A new, empty row of the entity type (its name is the entity number it saves to). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(Map<String, ?> row) {
        if (row != null) {
            values.putAll(row);
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The value of the property; a name in other letter case finds it too, as SQL columns come upper case. */
    public Object get(String name) {
        if (!values.containsKey(name)) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public java.util.Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new java.util.Date(((Number) v).longValue()) : (java.util.Date) v;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            if (v instanceof Iterable) {
                for (Object row : (Iterable<?>) v) {
                    rows.add(row instanceof DynamicObject ? (DynamicObject) row : new DynamicObject((Map<String, ?>) row));
                }
            }
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    /** A referenced row (a base-data field), held as a row or as a map of its values. */
    @SuppressWarnings("unchecked")
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof Map) {
            DynamicObject row = new DynamicObject((Map<String, ?>) v);
            values.put(name, row);
            return row;
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The row's type: one property per value it holds. */
    public DynamicObjectType getDataEntityType() {
        if (this.type != null) {
            return this.type;
        }
        DynamicObjectType type = new DynamicObjectType(null, null);
        for (String name : values.keySet()) {
            type.getProperties().add(new DynamicProperty(name));
        }
        return type;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = values.get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString text = v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(v == null ? null : v.toString());
        values.put(name, text);
        return text;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
