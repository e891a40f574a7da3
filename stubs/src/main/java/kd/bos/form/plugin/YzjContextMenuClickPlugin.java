// Stand-in for the host platform: the bridge to the Yunzhijia (YZJ) chat client. A call of the client's
// YZJ interface is recorded as the client action "yzjInterface" {type, data}; a call that needs the YZJ
// server's answer (creating a group chat) gets a new group id, is logged, and then goes to the client too.
package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.host.Store;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String type, Map<String, Object> data) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("type", type);
        call.put("data", data);
        getView().getService(IClientViewProxy.class).addAction("yzjInterface", call);
    }

    /** Creates the group chat on the YZJ server and opens it; gives {groupId}. */
    public Map<String, String> yzjInterfaceWithRerurn(String type, Map<String, Object> data) {
        String groupId = "yzjgroup" + Store.newId();
        Store.log("yzjInterfaceWithRerurn", type, data, groupId);
        Map<String, Object> opened = new HashMap<>(data);
        opened.put("groupId", groupId);
        yzjInterface(type, opened);
        Map<String, String> result = new HashMap<>();
        result.put("groupId", groupId);
        return result;
    }
}
