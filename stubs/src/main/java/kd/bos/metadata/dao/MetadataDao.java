// Stand-in for the host platform: reads runtime metadata. An entity's metadata is its bos_formmeta row (id,
// number, name) with "items": one map per element (id, key, name, type = a class name such as TextField,
// DateRangeField or EntryEntity, its settings); an entry's fields are either its own "items" or elements whose
// parentId is the entry's id. A type the stand-in does not model is a plain field. A form's metadata has one
// field control per field of those items (with the item's noDisplayScaleZero and displayFormatString).
package kd.bos.metadata.dao;

import java.util.IdentityHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
    /** The entity or form metadata of the id; null for an id the store lacks. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : Store.find("bos_formmeta", id);
        if (row == null) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        metadata.getRootEntity().setId(row.getString("id"));
        metadata.getRootEntity().setKey(row.getString("number"));
        metadata.getRootEntity().setName(row.get("name") == null ? null : LocaleString.fromMap(row.getLocaleString("name")));
        FormMetadata form = new FormMetadata();
        Map<EntityItem<?>, Entity> nested = new IdentityHashMap<>();
        readItems(row.get("items"), null, metadata, form, nested);
        // The tree: head elements under the root, fields under their entry; an amount knows its currency field.
        for (EntityItem<?> element : metadata.getItems()) {
            EntityItem<?> parent = nested.containsKey(element) ? nested.get(element)
                    : element.getParentId() == null ? null : metadata.getItemById(element.getParentId());
            ((parent instanceof Entity) ? (Entity) parent : metadata.getRootEntity()).getItems().add(element);
            if (element instanceof AmountField) {
                ((AmountField) element).setControlField(metadata.getFieldById(((AmountField) element).getCurrencyFieldId()));
            }
        }
        if (category == MetaCategory.Form) {
            form.bindEntityMetadata(metadata);
            return form;
        }
        return metadata;
    }

    /** True when a form of the platform (a bos_formmeta row) has the number. */
    public static boolean checkNumber(String number) {
        return !Store.query("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)}).isEmpty();
    }

    /** Reads the elements into the metadata's list; an entry's own items are kept with the entry as their parent. */
    @SuppressWarnings("unchecked")
    private static void readItems(Object items, Entity parent, EntityMetadata metadata, FormMetadata form, Map<EntityItem<?>, Entity> nested) {
        if (!(items instanceof Iterable)) {
            return;
        }
        for (Object item : (Iterable<Object>) items) {
            JSONObject json = new JSONObject((Map<String, Object>) item);
            Object children = json.remove("items");
            EntityItem<?> element = json.toJavaObject(itemClass(json.getString("type")));
            metadata.getItems().add(element);
            if (parent != null) {
                nested.put(element, parent);
            }
            if (element instanceof Field) {
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(element.getId());
                fieldAp.setKey(element.getKey());
                fieldAp.setField((Field<?>) element);
                fieldAp.setNoDisplayScaleZero(json.getBooleanValue("noDisplayScaleZero"));
                fieldAp.setDisplayFormatString(json.getString("displayFormatString"));
                form.addItem(fieldAp);
            }
            if (element instanceof Entity) {
                readItems(children, (Entity) element, metadata, form, nested);
            }
        }
    }

    private static Class<? extends EntityItem> itemClass(String type) {
        String[] packages = {"kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield.", "kd.bos.metadata.entity."};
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
