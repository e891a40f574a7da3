// Stand-in for the host platform: attachment addresses. Images and documents can be previewed; the stand-in's
// download addresses carry no secret, so "encrypting" one leaves it as it is.
package kd.bos.servicehelper;

import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;

public class AttachmentServiceHelper {
    /** The address without its version parameter (v=...). */
    public static String removeUrlVersion(String url) {
        return CoordinateRecordUtil.removeUrlVersion(url);
    }

    public static String getEncreptURL(String url) {
        return url;
    }

    /** Whether files with this extension have a preview (images and office documents). */
    public static boolean ablePreView(String fileExt) {
        return CoordinateRecordUtil.isImage(fileExt) || CoordinateRecordUtil.getPreviewUrl("", fileExt) != null;
    }
}
