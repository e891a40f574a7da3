// Stand-in for the host platform: the licence service. Its notice form tells the user what the licence refuses.
package kd.bos.servicehelper.license;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class LicenseServiceHelper {
    /** The modal notice form (lic_noticeform) with the message and the licence groups concerned. */
    public static FormShowParameter buildNoticeFormShowParameter(String message, List<?> groups) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_noticeform");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("groups", groups);
        return parameter;
    }
}
