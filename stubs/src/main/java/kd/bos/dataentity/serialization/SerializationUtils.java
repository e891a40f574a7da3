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

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null ? null : JSON.parseArray(json, type);
    }
}
