// Stand-in for the host platform: reads runtime metadata. An entity's metadata is its bos_formmeta row (id,
// number, name) with "items": one map per field (key, id, name, type = a field class name such as
// DateRangeField, its settings); an entry is an item of type EntryEntity whose "items" are its fields.
// A type the stand-in does not model is a plain field.
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
    /** The entity metadata of the id; null for an id the store lacks, or for other categories. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : Store.find("bos_formmeta", id);
        if (row == null || category != MetaCategory.Entity) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        metadata.getRootEntity().setId(row.getString("id"));
        metadata.getRootEntity().setKey(row.getString("number"));
        metadata.getRootEntity().setName(row.get("name") == null ? null : LocaleString.fromMap(row.getLocaleString("name")));
        readItems(row.get("items"), metadata.getRootEntity(), metadata);
        return metadata;
    }

    /** True when a form of the platform (a bos_formmeta row) has the number. */
    public static boolean checkNumber(String number) {
        return !Store.query("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)}).isEmpty();
    }

    /** The items under the entity, each also in the metadata's list; an entry's own items go under it. */
    @SuppressWarnings("unchecked")
    private static void readItems(Object items, Entity parent, EntityMetadata metadata) {
        if (!(items instanceof Iterable)) {
            return;
        }
        for (Object item : (Iterable<Object>) items) {
            JSONObject json = new JSONObject((Map<String, Object>) item);
            Object children = json.remove("items");
            if (json.get("name") instanceof String) {
                // A name given as one text is the name in Chinese.
                JSONObject name = new JSONObject();
                name.put("zh_CN", json.get("name"));
                json.put("name", name);
            }
            EntityItem<?> read = json.toJavaObject(itemClass(json.getString("type")));
            parent.getItems().add(read);
            metadata.getItems().add(read);
            if (read instanceof Entity) {
                readItems(children, (Entity) read, metadata);
            }
        }
    }

    private static Class<? extends EntityItem> itemClass(String type) {
        String[] packages = {"kd.bos.metadata.entity.", "kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield."};
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + type).asSubclass(EntityItem.class);
            } catch (ClassNotFoundException | NullPointerException | ClassCastException e) {
                continue;
            }
        }
        return Field.class;
    }
}
