// Host stand-in: the data model of an open form. Head values and entry rows live in one DynamicObject;
// setValue tells the plug-ins (propertyChanged) and a new entry row fires afterAddRow, as the platform does.
package kd.bos.host;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class FormModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IBillModel {
    private final Layout layout;
    private MainEntityType entityType;
    private final FormView view;
    private final DynamicObject data = new DynamicObject();
    private boolean dataChanged;
    private boolean init;
    private boolean creating;
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();

    public FormModel(Layout layout, FormView view) {
        this.layout = layout;
        this.view = view;
        for (String entry : layout.entries.keySet()) {
            data.set(entry, new DynamicObjectCollection());
        }
        // A check box starts unchecked and a combo with its default, as the platform does.
        layout.fields.forEach((field, type) -> data.set(field, defaultValue(type)));
    }

    /** The platform's default value of a field type: unchecked for a check box, a combo's own default. */
    private static Object defaultValue(String type) {
        return "boolean".equals(type) ? Boolean.FALSE : type.startsWith("combo:") ? type.substring("combo:".length()) : null;
    }

    /** Fills values without telling the plug-ins, as loading data does. */
    @SuppressWarnings("unchecked")
    public void load(Map<String, Object> values) {
        init = true;
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (layout.entries.containsKey(e.getKey())) {
                    for (Object row : (Iterable<Object>) e.getValue()) {
                        int index = createNewEntryRow(e.getKey());
                        for (Map.Entry<String, Object> cell : ((Map<String, Object>) row).entrySet()) {
                            setValue(cell.getKey(), cell.getValue(), index);
                        }
                    }
                } else {
                    setValue(e.getKey(), e.getValue());
                }
            }
        } finally {
            init = false;
        }
    }

    private Object convert(String field, Object value) {
        String type = layout.typeOf(field);
        if (value == null || "".equals(value) && (type.startsWith("basedata") || "date".equals(type))) {
            return null;
        }
        if (type.startsWith("mulbasedata")) {
            // One row per picked item, holding it under fbasedataid.
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value) {
                DynamicObject row = new DynamicObject();
                row.set("fbasedataid", basedata(type, item));
                rows.add(row);
            }
            return rows;
        }
        if (type.startsWith("basedata")) {
            return basedata(type, value);
        }
        if ("multilang".equals(type)) {
            // A multi-language field holds its texts as the platform's row value (OrmLocaleValue).
            LocaleString text = new kd.bos.dataentity.entity.OrmLocaleValue();
            if (value instanceof Map) {
                text.putAll(LocaleString.fromMap((Map<String, String>) value));
                return text;
            }
            text.put(RequestContext.get().getLang().name(), value.toString());
            return text;
        }
        if ("boolean".equals(type)) {
            return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if ("string".equals(type)) {
            // A text property holds text: other values are kept as their text (a JSON object as its JSON).
            return value.toString();
        }
        if ("date".equals(type) && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }

    /** The base-data row of the value (a key or a row): read from the type's entity, else as given. */
    @SuppressWarnings("unchecked")
    private static DynamicObject basedata(String type, Object value) {
        DynamicObject given = value instanceof DynamicObject ? (DynamicObject) value : value instanceof Map ? new DynamicObject((Map<String, ?>) value) : null;
        Object key = given == null ? value : given.getPkValue();
        String entity = type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
        DynamicObject row = entity == null || key == null ? null : Store.find(entity, key);
        if (row == null) {
            row = given != null ? given : new DynamicObject();
            row.set("id", key);
        }
        return row;
    }

    private int currentRow(String entry) {
        EntryGrid grid = view.getControl(entry);
        int row = grid == null ? currentRows.getOrDefault(entry, 0) : grid.getEntryState().getFocusRow();
        return row < 0 ? 0 : row;
    }

    @Override
    public Object getValue(String key) {
        String basedata = key.length() > 3 && key.toLowerCase().endsWith("_id") ? key.substring(0, key.length() - 3) : null;
        if (basedata != null && layout.entryOf(basedata) == null && layout.typeOf(basedata).startsWith("basedata")) {
            // A base-data field's "<field>_id" is the key of the row it refers to.
            DynamicObject row = (DynamicObject) data.get(basedata);
            return row == null ? null : row.getPkValue();
        }
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, currentRow(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject target = getEntryRowEntity(entry, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : currentRow(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        }
        Object oldValue = target.get(key);
        Object newValue = convert(key, value);
        target.set(key, newValue);
        if (init || Objects.equals(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        changedFields.add(key);
        if (creating) {
            return;
        }
        ChangeData change = new ChangeData(entry == null ? 0 : row, newValue, oldValue, target);
        view.firePropertyChanged(new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[] {change}));
    }

    /** The key of the record (null or 0 for a new one). */
    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /** Head values and entry rows live in one row, so it always holds the entries. */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /** The layout's entity with its head fields and entries (a layout names no table alias), or the type a plug-in gave. */
    @Override
    public MainEntityType getDataEntityType() {
        if (entityType != null) {
            return entityType;
        }
        MainEntityType type = new MainEntityType(layout.entity, null);
        for (String field : layout.fields.keySet()) {
            type.getProperties().add(new DynamicProperty(field));
        }
        for (Map.Entry<String, Map<String, String>> entry : layout.entries.entrySet()) {
            EntryType rowType = new EntryType(entry.getKey());
            entry.getValue().keySet().forEach(field -> rowType.addProperty(new DynamicProperty(field)));
            type.getProperties().add(new EntryProp(entry.getKey(), rowType));
        }
        return type;
    }

    /** The type of the data that a plug-in gave (getEntityType): its fields and entries join the layout's. */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The data of a new record that a plug-in gave (createNewData): its values and entry rows become the model's. */
    public void setDataEntity(DynamicObject dataEntity) {
        data.getValues().clear();
        data.getValues().putAll(dataEntity.getValues());
    }

    /** The entry that holds the field (by the layout, else by the type a plug-in gave), or null for a head field. */
    private String entryOf(String field) {
        String entry = layout.entryOf(field);
        if (entry != null || entityType == null) {
            return entry;
        }
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return property.getName();
            }
        }
        return null;
    }

    /** The type of the entry's rows that a plug-in gave, or null. */
    private DynamicObjectType rowType(String entry) {
        IDataEntityProperty property = entityType == null ? null : entityType.getProperty(entry);
        return property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
    }

    /** The stand-in loads a model's data before any plug-in sees it. */
    @Override
    public boolean isDataLoaded() {
        return true;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = new DynamicObject();
        layout.entries.getOrDefault(entry, new LinkedHashMap<>()).forEach((field, type) -> row.set(field, defaultValue(type)));
        DynamicObjectType rowType = rowType(entry);
        if (rowType != null) {
            // The fields that a plug-in gave the entry's rows (getEntityType) start empty.
            rowType.getProperties().forEach(field -> row.getValues().putIfAbsent(field.getName(), null));
        }
        rows.add(row);
        int index = rows.size() - 1;
        if (!init) {
            dataChanged = true;
            view.fireAfterAddRow(new AfterAddRowEventArgs(new DynamicProperty(entry), new RowDataEntity[] {new RowDataEntity(index, row)}));
        }
        return index;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** The fields changed since the form opened. */
    @Override
    public String getChangeDesc() {
        return String.join(",", changedFields);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged = true;
    }

    /** The entry's current row; a grid of the view keeps its own focus row. */
    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        EntryGrid grid = view.getControl(entry);
        if (grid != null) {
            grid.getEntryState().setFocusRow(row);
        }
        currentRows.put(entry, row);
    }

    /** The data anew: entries emptied, fields at their defaults; then the view's plug-ins hear afterCreateNewData. */
    @Override
    public void createNewData() {
        data.getValues().clear();
        currentRows.clear();
        for (String entry : layout.entries.keySet()) {
            data.set(entry, new DynamicObjectCollection());
        }
        layout.fields.forEach((field, type) -> data.set(field, defaultValue(type)));
        creating = true;
        try {
            for (kd.bos.form.plugin.IFormPlugin plugin : new java.util.ArrayList<>(view.getPlugins())) {
                plugin.afterCreateNewData(new java.util.EventObject(this));
            }
        } finally {
            creating = false;
        }
    }

    /** While new data is created (afterCreateNewData), values set tell no plug-in, as the platform does. */
    public void setCreating(boolean creating) {
        this.creating = creating;
    }

    /** Values set from here to endInit tell no plug-in, as while loading. */
    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    /** The rows of the type's entity with these keys, read from the store, by key in the keys' order; missing rows are left out. */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pkValues) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pkValues) {
            DynamicObject row = Store.find(type.getName(), pk);
            if (row != null) {
                rows.put(pk, row);
            }
        }
        return rows;
    }

    /** The model's values for printing. */
    public Map<String, Object> snapshot() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            result.put(e.getKey(), plain(e.getValue()));
        }
        result.put("dataChanged", dataChanged);
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            java.util.List<Object> rows = new java.util.ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(plain(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).getValues().entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        return value;
    }
}
