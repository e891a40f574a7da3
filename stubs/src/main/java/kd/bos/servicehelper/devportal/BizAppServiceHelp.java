// Stand-in for the host platform: the business apps of the developer portal. A form belongs to the app
// named by the bizappid of its store row bos_formmeta (id = form id); apps are the rows of
// bos_devportal_bizapp (id, number, name, description).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BizAppServiceHelp {
    /** The id of the app of the form with that number (bos_formmeta number), or null. */
    public static String getAppIdByFormNum(String formNumber) {
        kd.bos.dataentity.entity.DynamicObjectCollection forms = Store.query("bos_formmeta",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", formNumber)});
        return forms.isEmpty() ? null : forms.get(0).getString("bizappid");
    }

    /** The app of the form, or null when the form or its app is unknown. */
    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = Store.find("bos_formmeta", formId);
        if (form == null || form.get("bizappid") == null) {
            return null;
        }
        return Store.find("bos_devportal_bizapp", form.getString("bizappid"));
    }
}
