// Stand-in for the host platform: facts about the installation; an OEM (re-branded) installation is one whose
// run file's config sets devportal.oemEnv to true.
package kd.bos.servicehelper.devportal;

import kd.bos.host.Store;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.TRUE.equals(Store.config().get("devportal.oemEnv"));
    }
}
