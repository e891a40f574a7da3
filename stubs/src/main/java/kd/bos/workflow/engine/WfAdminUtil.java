// Stand-in for the workflow engine: workflow administrators. An administrator is a row of the store's
// wf_administrator (userid, orgentry rows with orgid); a workflow manager is a row of wf_manager (userid).
// An administrator who is no manager sees only the data of the orgs of his rows (field org of the entity).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class WfAdminUtil {
    private static boolean listed(String entity, long userId) {
        return !Store.query(entity, new QFilter[] {new QFilter("userid", "=", userId)}).isEmpty();
    }

    /** True for an administrator whose buttons are controlled by the administrator scope. */
    public static boolean controlBtnByAdmin(long userId) {
        return listed("wf_administrator", userId);
    }

    public static boolean isWfManager(long userId) {
        return listed("wf_manager", userId);
    }

    private static long currentUser() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public static boolean needFilterData() {
        return controlBtnByAdmin(currentUser()) && !isWfManager(currentUser());
    }

    /**
     * Limits the list to the orgs that the current user administers (none for a workflow manager or a user who
     * administers nothing); the org field is orgunitid for process definitions, else org.
     */
    public static void addWfOrgFilter(SetFilterEvent e, String entity) {
        if (!needFilterData()) {
            return;
        }
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject admin : Store.query("wf_administrator", new QFilter[] {new QFilter("userid", "=", currentUser())})) {
            for (DynamicObject org : admin.getDynamicObjectCollection("orgentry")) {
                Object orgId = org.get("orgid");
                orgIds.add(orgId instanceof Map ? ((Map<?, ?>) orgId).get("id")
                        : orgId instanceof DynamicObject ? ((DynamicObject) orgId).getPkValue() : orgId);
            }
        }
        e.getQFilters().add(new QFilter("wf_processdefinition".equals(entity) ? "orgunitid" : "org", "in", orgIds));
    }

    public static void removeWfAdminCache(String userId) {
        Store.log("removeWfAdminCache", userId);
    }

    /**
     * True when the user may work on the processes of the org: a workflow manager may on every org, an
     * administrator on the orgs of his rows.
     */
    public static boolean canDoOperation(long userId, Long orgId) {
        if (isWfManager(userId)) {
            return true;
        }
        for (DynamicObject admin : Store.query("wf_administrator", new QFilter[] {new QFilter("userid", "=", userId)})) {
            for (DynamicObject org : admin.getDynamicObjectCollection("orgentry")) {
                Object id = org.get("orgid");
                id = id instanceof Map ? ((Map<?, ?>) id).get("id") : id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
                if (id != null && orgId != null && orgId.longValue() == Long.parseLong(id.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The orgs the user administers (orgentry of his wf_administrator rows), under "withSubordinateByConf". */
    public static Map<String, java.util.HashSet<Long>> getWfOrgUnitsByUserId(Long userId) {
        java.util.HashSet<Long> orgIds = new java.util.HashSet<>();
        for (DynamicObject admin : Store.query("wf_administrator", new QFilter[] {new QFilter("userid", "=", userId)})) {
            for (DynamicObject org : admin.getDynamicObjectCollection("orgentry")) {
                Object orgId = org.get("orgid");
                orgId = orgId instanceof Map ? ((Map<?, ?>) orgId).get("id") : orgId instanceof DynamicObject ? ((DynamicObject) orgId).getPkValue() : orgId;
                orgIds.add(((Number) orgId).longValue());
            }
        }
        Map<String, java.util.HashSet<Long>> units = new java.util.HashMap<>();
        units.put("withSubordinateByConf", orgIds);
        return units;
    }
}
