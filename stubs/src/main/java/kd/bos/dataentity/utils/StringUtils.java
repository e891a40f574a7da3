// Stand-in for the host platform: string tests.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /** The values' texts joined by the separator (a null value as an empty text). */
    public static String join(Object[] values, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            text.append(i > 0 ? separator : "").append(values[i] == null ? "" : values[i]);
        }
        return text.toString();
    }

    /** True when both are null or equal but for letter case. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** True when both are null or equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
