// Stand-in for the host platform: reads runtime metadata. An entity's metadata is its bos_formmeta row
// with "items": one map per field (key, type = a field class name such as DateRangeField, its settings).
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    /** The entity metadata of the id; null for an id the store lacks, or for other categories. */
    @SuppressWarnings("unchecked")
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : Store.find("bos_formmeta", id);
        if (row == null || category != MetaCategory.Entity) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        Object items = row.get("items");
        if (items instanceof Iterable) {
            for (Object item : (Iterable<Object>) items) {
                JSONObject json = new JSONObject((Map<String, Object>) item);
                metadata.getItems().add(json.toJavaObject(itemClass(json.getString("type"))));
            }
        }
        return metadata;
    }

    private static Class<? extends EntityItem> itemClass(String type) {
        String[] packages = {"kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield."};
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + type).asSubclass(EntityItem.class);
            } catch (ClassNotFoundException | NullPointerException e) {
                continue;
            }
        }
        return EntityItem.class;
    }
}
