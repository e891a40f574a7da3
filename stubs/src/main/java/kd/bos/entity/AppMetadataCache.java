// Stand-in for the host platform: application metadata, read from the store's bos_devportal_bizapp rows
// (id, number, bizcloud).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class AppMetadataCache {
    /** The app with this id, or null when the store holds none. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = appId == null ? null : Store.find("bos_devportal_bizapp", appId);
        return app == null ? null : new AppInfo(app.getString("number"), app.getString("bizcloud"));
    }
}
