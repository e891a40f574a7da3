// Stand-in for the workflow engine: message channels (store entity msg_channel: number).
package kd.bos.workflow.engine.msg.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MessageUtils {
    /** The channel given, else the first channel number that the app type contains, else the app type. */
    public static String getApptypeOrChannelNumber(String channel, String apptype) {
        if (channel != null && !channel.isEmpty()) {
            return channel;
        }
        if (apptype != null && !apptype.isEmpty()) {
            for (DynamicObject row : Store.rows("msg_channel")) {
                String number = row.getString("number");
                if (number != null && apptype.contains(number)) {
                    return number;
                }
            }
        }
        return apptype;
    }
}
