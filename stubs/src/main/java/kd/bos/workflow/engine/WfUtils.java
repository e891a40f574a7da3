// Stand-in for the workflow engine: its general helpers (emptiness tests, op logs into the store's log,
// batched SQL on the stand-in's H2 database, bill lookups in the store).
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.host.Store;

public class WfUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isNotEmpty(Long value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(ILocaleString value) {
        return value == null || isEmpty(value.getLocaleValue());
    }

    public static boolean isNotEmpty(ILocaleString value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyString(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotEmptyString(Object value) {
        return !isEmptyString(value);
    }

    public static boolean isNullObject(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null || isEmptyString(value) || Long.valueOf(0L).equals(value);
    }

    public static boolean isNotNullObject(Object value) {
        return !isNullObject(value);
    }

    public static boolean isEmptyForArrays(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmptyForMap(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmptyForMap(Map<?, ?> values) {
        return !isEmptyForMap(values);
    }

    /** An id as a Long; null stays null. */
    public static Long normalizeId(Object id) {
        return id == null ? null : id instanceof Number ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(id.toString());
    }

    public static boolean isEmptyForCollection(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> values) {
        return !isEmptyForCollection(values);
    }

    /** The current user's row (store entity bos_user), or a row with the user's id alone. */
    public static DynamicObject getCurrentUser() {
        Long userId = Long.valueOf(kd.bos.context.RequestContext.get().getUserId());
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) {
            user = new DynamicObject();
            user.set("id", userId);
        }
        return user;
    }

    /** How the user is shown: the name of the bos_user row, else the id. */
    public static String getUserText(Long userId) {
        DynamicObject user = userId == null ? null : Store.find("bos_user", userId);
        return user == null || user.getString("name") == null ? String.valueOf(userId) : user.getString("name");
    }

    /** An op-log text: the info, then the label with the ids, e.g. "批量转交：由张三转交给李四，任务编码：[7001, 7002]". */
    public static String getFinalInfo(String label, List<Long> ids, String info) {
        return info + "，" + label + "：" + ids;
    }

    /** The languages the tenant has enabled: every language the stand-in knows. */
    public static kd.bos.lang.Lang[] getSupportLangs() {
        return kd.bos.lang.Lang.values();
    }

    public static Date now() {
        return new Date();
    }

    /** The id as text; null for no id. */
    public static String idToString(Long id) {
        return id == null ? null : id.toString();
    }

    /** The path, checked: a path that climbs out of its folder ("..") is refused. */
    public static String checkPath(String path) {
        if (path == null || path.contains("..")) {
            throw new IllegalArgumentException("illegal path: " + path);
        }
        return path;
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static ILocaleString getMultiLangValue(String value) {
        return new LocaleString(value);
    }

    public static void addOpLogByAppId(String appId, String entity, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge desc, Object... args) {
        Store.log("addOpLog", appId, entity, opKey, opName.loadKDString(), describe(desc, args));
    }

    public static void addOpLog(String entity, String opKey, String opName, MultiLangEnumBridge desc, Object... args) {
        Store.log("addOpLog", null, entity, opKey, opName, describe(desc, args));
    }

    /** The log text: the description with the arguments, or the arguments alone. */
    private static String describe(MultiLangEnumBridge desc, Object... args) {
        return desc == null ? Arrays.toString(args) : String.format(desc.loadKDString(), args);
    }

    public static void addOpLog(String entity, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge desc, Object... args) {
        addOpLog(entity, opKey, opName.loadKDString(), desc, args);
    }

    /** The values in batches of at most batchSize, each batch joined by commas. */
    public static List<String> formatInQueryParam(List<Object> values, int batchSize, boolean quoted) {
        List<String> batches = new ArrayList<>();
        for (int i = 0; i < values.size(); i += batchSize) {
            StringBuilder batch = new StringBuilder();
            for (Object value : values.subList(i, Math.min(values.size(), i + batchSize))) {
                batch.append(batch.length() > 0 ? "," : "").append(value);
            }
            batches.add(batch.toString());
        }
        return batches;
    }

    /** Runs sql + "(?,...)" once per batch, the batch's values bound as parameters. */
    public static DataSet batchQueryByIn(String sql, List<String> batches, String name, boolean base) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String batch : batches) {
            String[] values = batch.split(",");
            StringBuilder marks = new StringBuilder("(");
            for (int i = 0; i < values.length; i++) {
                marks.append(i > 0 ? "," : "").append('?');
            }
            rows.addAll(Store.select(sql + marks.append(')'), (Object[]) values));
        }
        return Store.dataSet(rows);
    }

    /** True when the store holds the bill. */
    public static boolean exist(String entityNumber, String businessKey) {
        return Store.find(entityNumber, businessKey) != null;
    }

    /** True when the store holds the bill with this key. */
    public static boolean exist(String entityNumber, Object businessKey) {
        return Store.find(entityNumber, businessKey) != null;
    }

    /** The bill with this key (a copy of its store row), or null. */
    public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
    }

    public static Object getBusinessKeyFromEntityType(String businessKey, String entityNumber) {
        return businessKey;
    }

    /** The app of an entity: the store's bos_entityobject row (id = entity number, bizappid). */
    public static String getAppIdForEntity(String entityNumber) {
        DynamicObject entity = Store.find("bos_entityobject", entityNumber);
        return entity == null ? null : entity.getString("bizappid");
    }

    /** The name of an entity: the store's bos_entityobject row (id = entity number, name). */
    public static ILocaleString getEntityNameProperty(String entityNumber, String billType) {
        DynamicObject entity = Store.find("bos_entityobject", entityNumber);
        return entity == null ? new LocaleString(entityNumber) : entity.getLocaleString("name");
    }

    public static boolean isTileMenuModel() {
        return Boolean.TRUE.equals(Store.config().get("tileMenuModel"));
    }

    /** The app of a bill form: the bizappid of its store row bos_formmeta (id = form id). */
    public static String getApplicationIdByBillId(String billId) {
        DynamicObject form = billId == null ? null : Store.find("bos_formmeta", billId);
        return form == null ? null : form.getString("bizappid");
    }

    /**
     * The error text of a process identifier (流程标识), or "" when it is fine: letters, digits and
     * underscores, starting with a letter.
     */
    public static String validateBusinessId(String businessId) {
        if (businessId != null && businessId.matches("^[A-Za-z][A-Za-z0-9_]*$")) {
            return "";
        }
        return kd.bos.dataentity.resource.ResManager.loadKDString("“流程标识”请使用字母、数字、下划线的组合方式，且必须以字母开头。",
                "WfUtils_validateBusinessId", "bos-wf-engine");
    }

    /** The values joined by the separator; "" for none. */
    public static String listToString(List<String> values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }

    /** The values (of any collection) joined by the separator; "" for none. */
    public static String listToString(Collection<String> values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }

    /** The ids given as text, as Longs. */
    public static Long[] stringListToLongArray(List<String> values) {
        Long[] ids = new Long[values.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(values.get(i));
        }
        return ids;
    }

    public static boolean isNotEmptyForArrays(Object[] values) {
        return !isEmptyForArrays(values);
    }

    /** An id of any form (number or text) as a Long; null or empty gives null. */
    public static Long getLongValueFromObj(Object value) {
        return isEmptyString(value) ? null : normalizeId(value);
    }

    /** Drops the entries without a value (a page cache keeps no nulls). */
    public static void getCacheMapForFilter(Map<String, String> values) {
        if (values != null) {
            values.values().removeIf(value -> value == null);
        }
    }

    /** Drops the entries without a value. */
    public static void mapFilter(Map<String, Object> values) {
        if (values != null) {
            values.values().removeIf(value -> value == null);
        }
    }

    /** The engine's services. */
    public static kd.bos.workflow.service.WorkflowService getWfService() {
        return (kd.bos.workflow.service.WorkflowService) kd.bos.workflow.service.impl.ServiceFactory.getService(kd.bos.workflow.service.WorkflowService.class);
    }

    /** Whether nodes of that type are approved by persons (audit, Yunzhijia and shared-service approval nodes). */
    public static boolean isAuditTypeNode(String nodeType) {
        return "AuditTask".equals(nodeType) || "YunzhijiaTask".equals(nodeType) || "SSCApprove".equals(nodeType);
    }

    /**
     * The page of a bill of another (third-party) system: the configured address workflow.trdBillUrl.<entity>
     * with {businessKey} replaced ("CT" = the bill has no page); "" for a bill of the platform.
     */
    public static String buildTrdBillShowPageURL(String businessKey, String entityNumber) {
        Object url = Store.config().get("workflow.trdBillUrl." + entityNumber);
        return url == null ? "" : url.toString().replace("{businessKey}", String.valueOf(businessKey));
    }

    public static String getLocaleValue(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    /** The user's name (bos_user name), or null for an unknown user. */
    public static ILocaleString findUserName(Long userId) {
        DynamicObject user = userId == null ? null : Store.find("bos_user", userId);
        return user == null ? null : user.getLocaleString("name");
    }

    public static ILocaleString getPromptWordLocaleString(String text, String key, String project) {
        return new LocaleString(kd.bos.dataentity.resource.ResManager.loadKDString(text, key, project));
    }

    /** The name of an operation of the entity: its bos_entityobject row's operations {key: name}, else the key. */
    public static ILocaleString getOperationLocaleName(String entityNumber, String operationKey) {
        DynamicObject entity = Store.find("bos_entityobject", entityNumber);
        Object operations = entity == null ? null : entity.get("operations");
        Object name = operations instanceof Map ? ((Map<?, ?>) operations).get(operationKey) : null;
        return new LocaleString(name == null ? operationKey : name.toString());
    }

    /** The JSON text read as that type, or null for an empty text. */
    public static <T> T transferToTypeValueFromStringValue(String value, Class<T> type) {
        return isEmpty(value) ? null : com.alibaba.fastjson.JSON.parseObject(value, type);
    }
}
