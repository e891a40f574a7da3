// Host stand-in: an external-interface plug-in as a customer writes one, for run files that configure one
// ({"type": "plugin", "value": "kd.bos.host.PushStatusPlugin"}): the push status of a bill, read from its
// store row (billno, pushstatus, pushtarget).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

public class PushStatusPlugin {
    /** The bill's number, push status and target bill; none for a bill the store does not hold. */
    public String[] getPushStatus(String entityNumber, String businessKey) {
        DynamicObject bill = Store.find(entityNumber, businessKey);
        if (bill == null) {
            return new String[0];
        }
        return new String[] {bill.getString("billno"), bill.getString("pushstatus"), bill.getString("pushtarget")};
    }
}
