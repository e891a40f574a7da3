// Stand-in for the host platform: reads runtime metadata. An entity's metadata is its bos_formmeta row
// with "items": one map per element (id, key, name, type = a class name such as TextField, DateRangeField or
// EntryEntity, parentId = the id of the entry that holds it, its settings); a form's metadata has one field
// control per field of those items (with the item's noDisplayScaleZero and displayFormatString).
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {
    /** The entity or form metadata of the id; null for an id the store lacks. */
    @SuppressWarnings("unchecked")
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : Store.find("bos_formmeta", id);
        if (row == null) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        FormMetadata form = new FormMetadata();
        Object items = row.get("items");
        if (items instanceof Iterable) {
            for (Object item : (Iterable<Object>) items) {
                JSONObject json = new JSONObject((Map<String, Object>) item);
                EntityItem<?> element = json.toJavaObject(itemClass(json.getString("type")));
                metadata.getItems().add(element);
                if (element instanceof Field) {
                    FieldAp fieldAp = new FieldAp();
                    fieldAp.setId(element.getId());
                    fieldAp.setKey(element.getKey());
                    fieldAp.setField((Field<?>) element);
                    fieldAp.setNoDisplayScaleZero(json.getBooleanValue("noDisplayScaleZero"));
                    fieldAp.setDisplayFormatString(json.getString("displayFormatString"));
                    form.addItem(fieldAp);
                }
            }
        }
        // The tree: head elements under the root, fields under their entry; an amount knows its currency field.
        for (EntityItem<?> element : metadata.getItems()) {
            EntityItem<?> parent = element.getParentId() == null ? null : metadata.getItemById(element.getParentId());
            if (parent instanceof EntryEntity) {
                ((EntryEntity) parent).getItems().add(element);
            } else {
                metadata.getRootEntity().getItems().add(element);
            }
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

    private static Class<? extends EntityItem> itemClass(String type) {
        String[] packages = {"kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield.", "kd.bos.metadata.entity."};
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + type).asSubclass(EntityItem.class);
            } catch (ClassNotFoundException | NullPointerException e) {
                continue;
            }
        }
        return Field.class;
    }
}
