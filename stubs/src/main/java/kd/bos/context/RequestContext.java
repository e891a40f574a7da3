// Stand-in for the host platform: the request's user and language, set by the launcher from the run file.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private String userId = "1";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(String userId, Lang lang) {
        current = new RequestContext();
        current.userId = userId;
        current.lang = lang;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public Lang getLang() {
        return lang;
    }

    /** The org of the user: orgid of the user's bos_user row in the store, else 0. */
    public long getOrgId() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.host.Store.find("bos_user", getCurrUserId());
        return user == null || user.get("orgid") == null ? 0L : user.getLong("orgid");
    }
}
