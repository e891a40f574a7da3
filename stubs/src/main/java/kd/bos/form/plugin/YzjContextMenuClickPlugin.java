// Stand-in for the host platform: the bridge of a form to Yunzhijia (the cloud chat). A call of the
// Yunzhijia client API goes to the client as the command "callYZJApi" {method, args}. Creating a group
// chat asks the Yunzhijia server, played here by the store: groups are yzj_group rows (id = group id,
// businessKey, openIds, chattype, groupName, title). Members are the open ids that bos_user rows hold
// (useropenid); a group needs one. A group of the same business key is reused (new members join it),
// otherwise a new one is made; then the client opens the group's chat.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    private static final String GROUPS = "yzj_group";

    /** Calls the Yunzhijia client API (chat, share, createAndChat, ...) with the data. */
    public void yzjInterface(String method, Map<String, Object> data) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("method", method);
        call.put("args", data);
        getView().executeClientCommand("callYZJApi", call);
    }

    /** Calls the Yunzhijia server; createAndChat gives {groupId} of the group it made or reused (none when no member is known). */
    public Map<String, String> yzjInterfaceWithRerurn(String method, Map<String, Object> data) {
        Map<String, String> result = new HashMap<>();
        if (!"createAndChat".equals(method)) {
            return result;
        }
        List<String> members = members(String.valueOf(data.get("openId")));
        if (members.isEmpty()) {
            return result;
        }
        String businessKey = data.get("businessKey") == null ? null : data.get("businessKey").toString();
        DynamicObjectCollection same = businessKey == null ? new DynamicObjectCollection()
                : Store.query(GROUPS, new QFilter[] {new QFilter("businessKey", "=", businessKey)});
        DynamicObject group;
        if (same.isEmpty()) {
            group = new DynamicObject();
            group.set("id", "yzjgroup" + Store.newId());
            group.set("businessKey", businessKey);
            group.set("chattype", data.get("chattype"));
            group.set("groupName", data.get("groupName"));
            group.set("title", data.get("title"));
        } else {
            group = same.get(0);
            Set<String> all = new LinkedHashSet<>(members(group.getString("openIds")));
            all.addAll(members);
            members = new ArrayList<>(all);
        }
        group.set("openIds", String.join(",", members));
        Store.save(GROUPS, group);
        result.put("groupId", group.getString("id"));
        Map<String, Object> open = new HashMap<>();
        open.put("groupId", group.getString("id"));
        open.put("chattype", data.get("chattype"));
        yzjInterface("chat", open);
        return result;
    }

    /** The open ids (comma-separated) that belong to users. */
    private static List<String> members(String openIds) {
        List<String> members = new ArrayList<>();
        for (String openId : openIds == null ? new String[0] : openIds.split(",")) {
            String id = openId.trim();
            if (!id.isEmpty() && !members.contains(id)
                    && !Store.query("bos_user", new QFilter[] {new QFilter("useropenid", "=", id)}).isEmpty()) {
                members.add(id);
            }
        }
        return members;
    }
}
