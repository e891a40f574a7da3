// Stand-in for the host platform: organisation services; org function types are the store's
// "bos_org_biz" rows (id, name).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    public static List<Map<String, String>> getOrgBizSelectorList() {
        List<Map<String, String>> result = new ArrayList<>();
        for (DynamicObject row : Store.rows("bos_org_biz")) {
            Map<String, String> item = new HashMap<>(1);
            item.put(row.getString("id"), row.getString("name"));
            result.add(item);
        }
        return result;
    }
}
