// Stand-in for the host platform: JSON serialization, handed on to fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    /** A JSON array as a list of the type. */
    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<?> type) {
        return json == null ? null : (java.util.List<T>) JSON.parseArray(json, type);
    }
}
