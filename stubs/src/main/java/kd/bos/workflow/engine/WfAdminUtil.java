// Stand-in for the workflow engine: workflow administrators. An administrator is a row of the store's
// wf_administrator (userid); a workflow manager is a row of wf_manager (userid).
package kd.bos.workflow.engine;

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

    public static void removeWfAdminCache(String userId) {
        Store.log("removeWfAdminCache", userId);
    }
}
