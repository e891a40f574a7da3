// Stand-in for the host platform: full URLs of stored files, on the address the client reached the server at.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    /** The download URL of an attachment path; a URL that is already full stays as it is. */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }
}
