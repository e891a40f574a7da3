// Stand-in for the host platform: reads a serialized object of a data type, with fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DataEntitySerializer {
    public static Object deSerializerFromString(String text, DataEntityType type) {
        return text == null ? null : JSON.parseObject(text, type.getJavaType());
    }
}
