// Stand-in for the host platform: adds the session of the current user to a URL, so that the client can
// fetch the file with it.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        String session = Base64.getUrlEncoder().encodeToString(
                (RequestContext.get().getAccountId() + ":" + RequestContext.get().getUserId()).getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kdsession=" + session;
    }
}
