// Stand-in for the host platform: entity metadata, from the store row bos_entityobject (id = entity
// number, mainorg = the main organisation field, orgfunc = that field's business function, name = the
// display name (else the number), alias = its table, modeltype "BaseFormModel" = a base-data entity ("BillFormModel" = a bill),
// fields = its fields by name: "text", "textarea", "multilang", "integer", "long", "decimal", "date", "boolean",
// "basedata:<entity>", "amount:<its currency field>", "qty:<unit field>", or {"type": <kind>, "name": <display
// name>}, or for an entry a map of its fields; entries / subentries = the fields of its entries / sub-entries by
// entry name; billno = a bill's number field (default "billno"); pktype "string" = a text primary key (else a
// long one); dbroute = the database route of its data), or by metadata id from the store's bos_formmeta rows
// (id, number).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        DynamicObject row = Store.find("bos_entityobject", number);
        String alias = row == null ? null : row.getString("alias");
        MainEntityType type = row != null && "BaseFormModel".equals(row.getString("modeltype"))
                ? new BasedataEntityType(number, alias)
                : row != null && "BillFormModel".equals(row.getString("modeltype")) ? new BillEntityType(number, alias) : new MainEntityType(number, alias);
        type.setDisplayName(row == null || row.get("name") == null ? new LocaleString(number) : LocaleString.fromMap(row.getLocaleString("name")));
        String mainOrg = row == null ? null : row.getString("mainorg");
        type.setDBRouteKey(row == null ? null : row.getString("dbroute"));
        type.setPrimaryKeyType(row != null && "string".equals(row.getString("pktype")) ? String.class : Long.class);
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(row.get("billno") == null ? "billno" : row.getString("billno"));
        }
        if (mainOrg != null && !mainOrg.isEmpty()) {
            type.setMainOrg(mainOrg);
            type.addField(type, new MainOrgProp(mainOrg, row.getString("orgfunc")));
        }
        Object fields = row == null ? null : row.get("fields");
        addFields(type, type, fields);
        for (String kind : new String[] {"entries", "subentries"}) {
            Object entries = row == null ? null : row.get(kind);
            if (entries instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) entries).entrySet()) {
                    String name = entry.getKey().toString();
                    DynamicObjectType entryType = "entries".equals(kind) ? new EntryType(name) : new SubEntryType(name);
                    type.getEntryTypes().add(entryType);
                    addFields(type, entryType, entry.getValue());
                }
            }
        }
        return type;
    }

    /** The fields of the map (name -> kind, or {type, name}) as properties of the entity or of its entry. */
    @SuppressWarnings("unchecked")
    private static void addFields(MainEntityType type, DynamicObjectType parent, Object fields) {
        if (!(fields instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> field : ((Map<?, ?>) fields).entrySet()) {
            Object spec = field.getValue();
            if (parent == type && spec instanceof Map && !((Map<?, ?>) spec).containsKey("type")) {
                type.getProperties().add(entry(field.getKey().toString(), (Map<?, ?>) spec));
                continue;
            }
            Map<String, Object> described = spec instanceof Map ? (Map<String, Object>) spec : null;
            DynamicProperty property = property(field.getKey().toString(), String.valueOf(described == null ? spec : described.get("type")));
            if (described != null && described.get("name") != null) {
                Object name = described.get("name");
                property.setDisplayName(name instanceof Map ? LocaleString.fromMap((Map<String, String>) name) : new LocaleString(name.toString()));
            }
            type.addField(parent, property);
        }
    }

    /** The same type as getDataEntityType, built anew. */
    public static MainEntityType getDataEntityTypeNoCache(String number) {
        return getDataEntityType(number);
    }

    /** An entry: its rows' type (named by the entry) holds its fields. */
    private static EntryProp entry(String name, Map<?, ?> fields) {
        EntryType rowType = new EntryType(name);
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            rowType.addProperty(property(field.getKey().toString(), String.valueOf(field.getValue())));
        }
        return new EntryProp(name, rowType);
    }

    private static DynamicProperty property(String name, String kind) {
        if (kind.startsWith("amount:")) {
            return new AmountProp(name, kind.substring("amount:".length()));
        }
        if (kind.startsWith("basedata:")) {
            return new BasedataProp(name, kind.substring("basedata:".length()));
        }
        if (kind.startsWith("qty:")) {
            return new QtyProp(name, kind.substring("qty:".length()));
        }
        switch (kind) {
            case "textarea":
                return new TextAreaProp(name);
            case "multilang":
                return new MuliLangTextProp(name, false);
            case "integer":
                return new DynamicProperty(name, Integer.class);
            case "long":
                return new BigIntProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "date":
                return new DynamicProperty(name, Date.class);
            case "boolean":
                return new DynamicProperty(name, Boolean.class);
            default:
                return new TextProp(name);
        }
    }

    /** The entity type named by the number of the metadata with this id; null when the store holds none. */
    public static MainEntityType getDataEntityTypeById(String id) {
        DynamicObject meta = id == null ? null : Store.find("bos_formmeta", id);
        return meta == null ? null : new MainEntityType(meta.getString("number"), null);
    }
}
