// Stand-in for the host platform: links into the light apps of third-party clients (a WeChat Work link
// enters through the platform's login page, which then forwards to the given address).
package kd.bos.login.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.context.RequestContext;

public class ThirdLightAppUtils {
    public static String generateUrl(String url) throws UnsupportedEncodingException {
        return RequestContext.get().getClientFullContextPath() + "thirdlightapp.do?redirect=" + URLEncoder.encode(url, "UTF-8");
    }
}
