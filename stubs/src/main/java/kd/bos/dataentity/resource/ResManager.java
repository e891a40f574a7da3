// Stand-in for the host platform: resource texts; this stand-in keeps no bundles and gives the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
