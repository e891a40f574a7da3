// Stand-in for the host platform: facts about the running platform. Clouds are the store's
// bos_devportal_bizcloud rows (id, number); the platform's own cloud has the number "bos".
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BOSRuntime {
    public static boolean isBOSCloud(String cloudId) {
        DynamicObject cloud = cloudId == null ? null : Store.find("bos_devportal_bizcloud", cloudId);
        return cloud != null && "bos".equals(cloud.getString("number"));
    }
}
