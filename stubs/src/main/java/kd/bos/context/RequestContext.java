// Stand-in for the host platform: the request's user and language, set by the launcher from the run file.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private String userId = "1";
    private Lang lang = Lang.zh_CN;
    private String accountId = "1";
    private long orgId = 100000L;
    private String client = "web";

    public static RequestContext get() {
        return current;
    }

    /** The current context; the stand-in always has one. */
    public static RequestContext getOrCreate() {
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

    /** The Yunzhijia open id of the user: useropenid of the user's bos_user row (null when none). */
    public String getUserOpenId() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.host.Store.find("bos_user", getCurrUserId());
        return user == null ? null : user.getString("useropenid");
    }

    public Lang getLang() {
        return lang;
    }

    /** The tenant account of the session (run file field accountId). */
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** The session's current organisation: run file field orgId, else orgid of the user's bos_user row, else 0. */
    public long getOrgId() {
        if (orgId != 0L) {
            return orgId;
        }
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.host.Store.find("bos_user", getCurrUserId());
        return user == null || user.get("orgid") == null ? 0L : user.getLong("orgid");
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The kind of client the request came from ("web" unless a caller switched it, e.g. to "mobile"). */
    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /** The address the client reached the server at. */
    public String getClientFullContextPath() {
        return "http://127.0.0.1:8080/ierp/";
    }
}
