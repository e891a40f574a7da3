// Stand-in for the workflow engine: reading values of a JSON map (such as a task's control).
package kd.bos.workflow.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class WfCommonUtil {
    /** The JSON object as a map; an empty map for blank or "null" text. */
    public static Map<String, Object> getValueFromMapJson(String json) {
        if (json == null || json.trim().isEmpty() || "null".equals(json.trim())) {
            return new HashMap<>();
        }
        return JSON.parseObject(json);
    }

    public static Object getValueFromJson(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    /** True for a Boolean true or the text "true". */
    public static boolean getBooleanValueFromJson(Map<String, Object> map, String key) {
        return Boolean.parseBoolean(String.valueOf(getValueFromJson(map, key)));
    }
}
