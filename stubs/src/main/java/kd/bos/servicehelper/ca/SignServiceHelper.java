// Stand-in for the host platform: checks a bill against the signature saved for it (store ca_signmessage).
package kd.bos.servicehelper.ca;

import java.util.Map;

import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SignServiceHelper {
    /** Null when the bill was never signed; otherwise whether its data still has the signed digest. */
    public static VerifySignInfo verifySignById(String entityNumber, String businessKey) {
        QFilter[] filters = {new QFilter("entityNumber", "=", entityNumber), new QFilter("billId", "=", businessKey)};
        DynamicObjectCollection signs = Store.query("ca_signmessage", filters);
        if (signs.isEmpty()) {
            return null;
        }
        DynamicObject bill = Store.find(entityNumber, businessKey);
        String signed = signs.get(signs.size() - 1).getString("clearText");
        return new VerifySignInfo(bill != null && SignService.digest(bill).equals(signed), null);
    }

    /** Keeps the signatures of the bills (by bill key) with their signed digests (see SignService). */
    public static void saveSignMessage(String entityNumber, Map<Object, Object> signTexts, Map<Object, Object> clearTexts) {
        SignService.saveSignMessage(entityNumber, signTexts, clearTexts);
    }
}
