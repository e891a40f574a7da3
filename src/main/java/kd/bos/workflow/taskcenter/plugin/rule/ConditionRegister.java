package kd.bos.workflow.taskcenter.plugin.rule;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.workflow.engine.WfUtils;

/**
 * 任务条件项注册<br/>
 * <br/>
 * Builds the filter columns of the workflow condition control (WfCondition): the general columns that
 * every task has (its bill type, the process initiator, the last assignee and the persons the task was
 * transferred or circulated to) and, when exactly one bill type is picked, the fields of that bill.
 * <br/>
 * Each column is a map that the client reads to build its editors: {@code fieldName}, {@code caption},
 * {@code fieldType} (a {@link Types} code), {@code compareGroupID} ("0" text, "1" number, "2" date, "3"
 * boolean, "4" base data), {@code compareTypes} (id and name), {@code leftBracket}, {@code rightBracket}
 * and {@code logic} (number and name; the first entry is the default of a new row), and either
 * {@code entityId} with {@code isMulti} (the value is picked from the list of that entity) or
 * {@code commVal} (the value is typed in; it names the editor).
 */
public class ConditionRegister {

    /**
     * 单据类型
     */
    public static final String ENTITYNUMBER = "task.entityNumber";
    /**
     * 发起人
     */
    public static final String INITIATOR = "proc.initiator";
    /**
     * 最后处理人
     */
    public static final String LASTASSIGNEE = "proc.lastAssignee";
    /**
     * 转交人
     */
    public static final String TRANSFER = "Transfer";
    /**
     * 传阅人
     */
    public static final String CIRCULATED = "circulated";
    /**
     * Prefix of the columns of the bill's own fields.
     */
    public static final String BILLPREFIX = "bill.";

    public static final String GROUP_TEXT = "0";
    public static final String GROUP_NUMBER = "1";
    public static final String GROUP_DATE = "2";
    public static final String GROUP_BOOLEAN = "3";
    public static final String GROUP_BASEDATA = "4";

    private static final String PROJECT = "bos-wf-formplugin";
    private static final String USER = "bos_user";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    private ConditionRegister() {
    }

    /**
     * 通用条件项
     * @param isItemBill 单据类型从流程单据中选择(wf_processdefinitioninfo)，否则从实体中选择(bos_entityobject)
     * @return the general columns, a new list the caller may change
     */
    public static List<Map<String, Object>> getGeneralConditions(boolean isItemBill) {
        List<Map<String, Object>> columns = new ArrayList<>();
        columns.add(basedataColumn(ENTITYNUMBER,
            ResManager.loadKDString("单据类型", "ConditionRegister_1", PROJECT, new Object[0]),
            isItemBill ? "wf_processdefinitioninfo" : "bos_entityobject"));
        columns.add(basedataColumn(INITIATOR,
            ResManager.loadKDString("发起人", "ConditionRegister_2", PROJECT, new Object[0]), USER));
        columns.add(basedataColumn(LASTASSIGNEE,
            ResManager.loadKDString("最后处理人", "ConditionRegister_3", PROJECT, new Object[0]), USER));
        columns.add(basedataColumn(TRANSFER,
            ResManager.loadKDString("转交人", "ConditionRegister_4", PROJECT, new Object[0]), USER));
        columns.add(basedataColumn(CIRCULATED,
            ResManager.loadKDString("传阅人", "ConditionRegister_5", PROJECT, new Object[0]), USER));
        return columns;
    }

    /**
     * 通用条件项及单据字段条件项
     * @param entityNumber 已选单据类型的实体编号
     * @param isItemBill 单据类型从流程单据中选择
     * @param size 已选单据类型的个数
     * @return the general columns, followed by the bill's fields when exactly one bill type is picked
     */
    public static List<Map<String, Object>> getGeneralConditions(String entityNumber, boolean isItemBill,
        Integer size) {
        List<Map<String, Object>> columns = getGeneralConditions(isItemBill);
        // Bills of different types have different fields, so the bill's own fields are offered only
        // when a single bill type is picked.
        if (WfUtils.isEmpty(entityNumber) || size == null || size.intValue() != 1) {
            return columns;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty property : entityType.getProperties()) {
            Map<String, Object> column = billColumn(property);
            if (column != null) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * The column of a field of the bill, or null for a property that cannot be compared.
     * @param property the bill's property
     * @return the column
     */
    private static Map<String, Object> billColumn(IDataEntityProperty property) {
        String name = property.getName();
        if (property instanceof BasedataProp) {
            // The picked rows are kept by key, so the column is named after the field's id.
            return basedataColumn(BILLPREFIX + name + ".id", name, ((BasedataProp)property).getBaseEntityId());
        }
        if (!(property instanceof DynamicProperty)) {
            return null;
        }
        Class<?> type = ((DynamicProperty)property).getPropertyType();
        if (type == String.class) {
            return column(BILLPREFIX + name, name, Types.VARCHAR, GROUP_TEXT, "text",
                compareTypes("eq", "neq", "like", "notlike", "isnull", "isnotnull"));
        } else if (type == Integer.class) {
            return column(BILLPREFIX + name, name, Types.INTEGER, GROUP_NUMBER, "number",
                compareTypes("eq", "neq", "gt", "geq", "lt", "leq"));
        } else if (type == Long.class) {
            return column(BILLPREFIX + name, name, Types.BIGINT, GROUP_NUMBER, "number",
                compareTypes("eq", "neq", "gt", "geq", "lt", "leq"));
        } else if (type == BigDecimal.class) {
            return column(BILLPREFIX + name, name, Types.DECIMAL, GROUP_NUMBER, "number",
                compareTypes("eq", "neq", "gt", "geq", "lt", "leq"));
        } else if (type == Date.class) {
            return column(BILLPREFIX + name, name, Types.TIMESTAMP, GROUP_DATE, "date",
                compareTypes("eq", "gt", "geq", "lt", "leq"));
        } else if (type == Boolean.class) {
            return column(BILLPREFIX + name, name, Types.BOOLEAN, GROUP_BOOLEAN, "boolean", compareTypes("eq"));
        }
        return null;
    }

    /**
     * A column whose values are picked from the list of an entity; they are kept as key texts.
     */
    private static Map<String, Object> basedataColumn(String fieldName, String caption, String entityId) {
        Map<String, Object> column =
            column(fieldName, caption, Types.VARCHAR, GROUP_BASEDATA, null, compareTypes("in", "notin"));
        column.put("entityId", entityId);
        column.put("isMulti", Boolean.TRUE);
        return column;
    }

    private static Map<String, Object> column(String fieldName, String caption, int fieldType, String group,
        String commVal, List<Map<String, Object>> compareTypes) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        column.put("fieldType", fieldType);
        column.put("compareGroupID", group);
        column.put("compareTypes", compareTypes);
        // A typed-in value is kept under "commVal" in the condition row; picked values are kept in a map
        // by field name.
        if (commVal != null) {
            column.put("commVal", commVal);
        }
        column.put("leftBracket", items(new String[] {"", "(", "((", "((("}, new String[] {"", "(", "((", "((("}));
        column.put("rightBracket", items(new String[] {"", ")", "))", ")))"}, new String[] {"", ")", "))", ")))"}));
        column.put("logic", items(new String[] {"and", "or"},
            new String[] {ResManager.loadKDString("并且", "ConditionRegister_6", PROJECT, new Object[0]),
                ResManager.loadKDString("或者", "ConditionRegister_7", PROJECT, new Object[0])}));
        return column;
    }

    private static List<Map<String, Object>> items(String[] numbers, String[] names) {
        List<Map<String, Object>> items = new ArrayList<>(numbers.length);
        for (int i = 0; i < numbers.length; i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put(NUMBER, numbers[i]);
            item.put(NAME, names[i]);
            items.add(item);
        }
        return items;
    }

    /**
     * The compare types with these ids, in this order (the first is the default of a new row).
     */
    private static List<Map<String, Object>> compareTypes(String... ids) {
        List<Map<String, Object>> types = new ArrayList<>(ids.length);
        for (String id : ids) {
            Map<String, Object> type = new LinkedHashMap<>();
            type.put("id", id);
            type.put(NAME, compareTypeName(id));
            types.add(type);
        }
        return types;
    }

    private static String compareTypeName(String id) {
        switch (id) {
            case "eq":
                return ResManager.loadKDString("等于", "ConditionRegister_8", PROJECT, new Object[0]);
            case "neq":
                return ResManager.loadKDString("不等于", "ConditionRegister_9", PROJECT, new Object[0]);
            case "like":
                return ResManager.loadKDString("包含", "ConditionRegister_10", PROJECT, new Object[0]);
            case "notlike":
                return ResManager.loadKDString("不包含", "ConditionRegister_11", PROJECT, new Object[0]);
            case "isnull":
                return ResManager.loadKDString("为空", "ConditionRegister_12", PROJECT, new Object[0]);
            case "isnotnull":
                return ResManager.loadKDString("不为空", "ConditionRegister_13", PROJECT, new Object[0]);
            case "gt":
                return ResManager.loadKDString("大于", "ConditionRegister_14", PROJECT, new Object[0]);
            case "geq":
                return ResManager.loadKDString("大于或等于", "ConditionRegister_15", PROJECT, new Object[0]);
            case "lt":
                return ResManager.loadKDString("小于", "ConditionRegister_16", PROJECT, new Object[0]);
            case "leq":
                return ResManager.loadKDString("小于或等于", "ConditionRegister_17", PROJECT, new Object[0]);
            case "in":
                return ResManager.loadKDString("在列表中", "ConditionRegister_18", PROJECT, new Object[0]);
            default:
                return ResManager.loadKDString("不在列表中", "ConditionRegister_19", PROJECT, new Object[0]);
        }
    }
}
