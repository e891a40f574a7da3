// Stand-in for the workflow engine: a bill carried as JSON. A parsed bill holds its entries as row collections and
// its referenced rows as rows; its rows hold exactly the properties of the JSON (reading another one fails, as a
// property the row's type lacks does), and whole numbers as Long.
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectJsonSerializer {
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        return json == null ? null : row(JSON.parseObject(json, Feature.OrderedField));
    }

    public static String convertDynamicObjectToJson(DynamicObject bill) {
        return bill == null ? null : JSON.toJSONString(plain(bill), SerializerFeature.WriteMapNullValue);
    }

    private static DynamicObject row(Map<String, Object> values) {
        DynamicObject row = new BillRow();
        values.forEach((name, value) -> row.set(name, value(value)));
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object value) {
        if (value instanceof Map) {
            return row((Map<String, Object>) value);
        }
        if (value instanceof List && ((List<?>) value).stream().allMatch(Map.class::isInstance)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((List<?>) value).forEach(item -> rows.add(row((Map<String, Object>) item)));
            return rows;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((name, item) -> map.put(name, plain(item)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(item -> rows.add(plain(item)));
            return rows;
        }
        return value;
    }

    /** A row of a parsed bill: reading a property it does not hold fails. */
    private static final class BillRow extends DynamicObject {
        @Override
        public Object get(String name) {
            boolean held = getValues().containsKey(name) || getValues().keySet().stream().anyMatch(key -> key.equalsIgnoreCase(name));
            if (!held) {
                throw new IllegalArgumentException("the row has no property " + name);
            }
            return super.get(name);
        }
    }
}
