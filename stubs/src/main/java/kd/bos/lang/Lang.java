// Stand-in for the host platform: the session languages.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
