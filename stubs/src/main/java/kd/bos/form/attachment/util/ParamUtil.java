// Stand-in for the host platform: attachment settings; the preview type is the run file's config value
// attachment.previewType (null when not set).
package kd.bos.form.attachment.util;

import kd.bos.host.Store;

public class ParamUtil {
    public static String getPreviewType() {
        Object type = Store.config().get("attachment.previewType");
        return type == null ? null : type.toString();
    }
}
