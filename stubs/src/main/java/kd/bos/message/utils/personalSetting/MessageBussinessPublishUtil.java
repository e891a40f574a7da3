// Stand-in for the host platform: publishes a business message (recorded in the store's log).
package kd.bos.message.utils.personalSetting;

import kd.bos.host.Store;

public class MessageBussinessPublishUtil {
    public static void publishBizMessage(MessageBussinessInfo info) {
        Store.log("publishBizMessage", info.getType(), info.getData());
    }
}
