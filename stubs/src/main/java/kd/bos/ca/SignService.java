// Stand-in for the host platform: electronic signing of bills. Schemes are the store's ca_signscheme
// rows (entityNumber, signOperate); saved signatures are its ca_signmessage rows.
package kd.bos.ca;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ca.SignScheme;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SignService {
    public static SignScheme getSignScheme(String entityNumber) {
        DynamicObjectCollection rows = Store.query("ca_signscheme", new QFilter[] {new QFilter("entityNumber", "=", entityNumber)});
        return rows.isEmpty() ? null : Store.toBean(rows.get(0), SignScheme.class);
    }

    /** The digest of each bill, by its key. */
    public static Map<Object, Object> computeDigests(String entityNumber, DynamicObjectCollection bills) {
        Map<Object, Object> digests = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            digests.put(bill.getPkValue(), digest(bill));
        }
        return digests;
    }

    /** SHA-256 of the bill's values as JSON. */
    public static String digest(DynamicObject bill) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Store.toJson(bill.getValues()).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte b : hash) {
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps one ca_signmessage row per signed bill: its digest and its signature. */
    public static void saveSignMessage(String entityNumber, Map<Object, Object> signTexts, Map<Object, Object> clearTexts) {
        Store.log("saveSignMessage", entityNumber, clearTexts.keySet());
        for (Map.Entry<Object, Object> e : clearTexts.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("entityNumber", entityNumber);
            row.put("billId", String.valueOf(e.getKey()));
            row.put("clearText", e.getValue());
            row.put("signText", signTexts.get(e.getKey()));
            Store.save("ca_signmessage", new DynamicObject(row));
        }
    }

    public static void writeLog(String entityNumber, Map<Object, Object> signTexts, Map<Object, Object> clearTexts) {
        Store.log("writeSignLog", entityNumber, clearTexts.keySet());
    }
}
