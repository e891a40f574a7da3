// Stand-in for the host platform: entity metadata, from the store row bos_entityobject (id = entity
// number, mainorg = the main organisation field, orgfunc = that field's business function, name = the
// display name (else the number), alias = its table, modeltype "BaseFormModel" = a base-data entity ("BillFormModel" = a bill),
// fields = its fields by name: "text", "integer", "long", "decimal", "date", "boolean" or
// "basedata:<entity>", "amount:<currency field>", "qty:<unit field>", dbroute = the database route of its data,
// pktype "string" = a text primary key (else a long one), billno = the bill number field of a bill (default
// "billno")), or by metadata id from the store's bos_formmeta rows (id, number).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.dataentity.entity.LocaleString;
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
            type.getProperties().add(new MainOrgProp(mainOrg, row.getString("orgfunc")));
        }
        Object fields = row == null ? null : row.get("fields");
        if (fields instanceof Map) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) fields).entrySet()) {
                type.getProperties().add(property(field.getKey().toString(), String.valueOf(field.getValue())));
            }
        }
        return type;
    }

    private static DynamicProperty property(String name, String kind) {
        if (kind.startsWith("basedata:")) {
            return new BasedataProp(name, kind.substring("basedata:".length()));
        }
        if (kind.startsWith("amount:")) {
            return new AmountProp(name, kind.substring("amount:".length()));
        }
        if (kind.startsWith("qty:")) {
            return new QtyProp(name, kind.substring("qty:".length()));
        }
        switch (kind) {
            case "integer":
                return new DynamicProperty(name, Integer.class);
            case "long":
                return new DynamicProperty(name, Long.class);
            case "decimal":
                return new DecimalProp(name);
            case "date":
                return new DynamicProperty(name, Date.class);
            case "boolean":
                return new DynamicProperty(name, Boolean.class);
            default:
                return new DynamicProperty(name, String.class);
        }
    }

    /** The entity type named by the number of the metadata with this id; null when the store holds none. */
    public static MainEntityType getDataEntityTypeById(String id) {
        DynamicObject meta = id == null ? null : Store.find("bos_formmeta", id);
        return meta == null ? null : new MainEntityType(meta.getString("number"), null);
    }
}
