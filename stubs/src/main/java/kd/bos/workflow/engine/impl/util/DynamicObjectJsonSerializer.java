// Stand-in for the workflow engine: a bill carried as JSON. A bill of an entity whose metadata the store holds
// (bos_formmeta) comes back as a row of that entity: its entries' rows as rows of the entry, a referenced row
// (an object) as a row, and asking a row for a property its entity lacks fails, as on the platform (a range
// field keeps its values in its start and end properties, a base-data property field none of its own). Without
// metadata, a parsed bill holds its entries as row collections and its referenced rows as rows; its rows hold
// exactly the properties of the JSON (reading another one fails, as a property the row's type lacks does), and
// whole numbers as Long.
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

public class DynamicObjectJsonSerializer {
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        if (json == null) {
            return null;
        }
        Map<String, Object> values = JSON.parseObject(json, Feature.OrderedField);
        String id = entityNumber == null ? null : new MetadataReader().loadIdByNumber(entityNumber, MetaCategory.Entity);
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        return metadata == null ? row(values) : row(values, metadata.getRootEntity());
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

    private static DynamicObject row(Map<String, Object> values, Entity entity) {
        Set<String> properties = new HashSet<>();
        properties.add("id");
        Map<String, Entity> entries = new HashMap<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Entity) {
                entries.put(item.getKey().toLowerCase(), (Entity) item);
            } else if (item instanceof DateRangeField) {
                properties.add(((DateRangeField) item).getStartDateFieldKey().toLowerCase());
                properties.add(((DateRangeField) item).getEndDateFieldKey().toLowerCase());
            } else if (item instanceof TimeRangeField) {
                properties.add(((TimeRangeField) item).getStartDateFieldKey().toLowerCase());
                properties.add(((TimeRangeField) item).getEndDateFieldKey().toLowerCase());
            } else if (!(item instanceof BasedataPropField)) {
                properties.add(item.getKey().toLowerCase());
            }
        }
        properties.addAll(entries.keySet());
        DynamicObject row = new DynamicObject() {
            @Override
            public Object get(String name) {
                if (name == null || !properties.contains(name.toLowerCase())) {
                    throw new IllegalArgumentException("属性" + name + "不存在于实体" + entity.getKey() + "。");
                }
                return super.get(name);
            }
        };
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            Entity entry = entries.get(e.getKey().toLowerCase());
            if (entry != null && value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object item : (List<Object>) value) {
                    rows.add(row((Map<String, Object>) item, entry));
                }
                value = rows;
            } else if (value instanceof Map) {
                value = new DynamicObject((Map<String, Object>) value);
            }
            row.set(e.getKey(), value);
        }
        for (Entity entry : entries.values()) {
            // An entry the JSON leaves out has no rows.
            if (!row.containsProperty(entry.getKey())) {
                row.set(entry.getKey(), new DynamicObjectCollection());
            }
        }
        return row;
    }
}
