// Stand-in for the host platform: attachments of attachment fields. Files uploaded on a page stay temporary
// until saved; saving is logged.
package kd.bos.servicehelper.attachment;

import kd.bos.host.Store;

public class AttachmentFieldServiceHelper {
    /** Keeps the files uploaded on the page for good. */
    public static void saveTempAttachments(String pageId) {
        Store.log("saveTempAttachments", pageId);
    }
}
