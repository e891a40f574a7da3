// Stand-in for the host platform: a query condition that this stand-in evaluates on in-memory rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    /** True when the row meets this condition and its and/or parts, taken left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        Object actual = read(row, property);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "<>":
            case "!=":
                return !same(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(value));
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("QFilter: unknown compare " + cp);
        }
    }

    private static Object read(DynamicObject row, String path) {
        Object current = row;
        for (String part : path.split("\\.")) {
            if (current instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) current;
                current = obj.containsProperty(part) ? obj.get(part) : obj.get(part.toLowerCase());
            } else if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else {
                return null;
            }
        }
        if (current instanceof DynamicObject) {
            return ((DynamicObject) current).getPkValue();
        }
        if (current instanceof Map && ((Map<?, ?>) current).containsKey("id")) {
            return ((Map<?, ?>) current).get("id");
        }
        return current;
    }

    private boolean in(Object actual) {
        Iterable<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
        for (Object v : values) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            return normal(a).equals(normal(b));
        }
        return a.toString().equals(b.toString());
    }

    private static String normal(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        String s = v.toString();
        if ("true".equalsIgnoreCase(s)) {
            return "1";
        }
        if ("false".equalsIgnoreCase(s)) {
            return "0";
        }
        try {
            return new java.math.BigDecimal(s).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            return Long.compare(millis(a), millis(b));
        }
        try {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static long millis(Object v) {
        return v instanceof java.util.Date ? ((java.util.Date) v).getTime() : ((Number) v).longValue();
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches(regex.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
