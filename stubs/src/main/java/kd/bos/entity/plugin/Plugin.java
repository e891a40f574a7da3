// Stand-in for the host platform: a plug-in entry of a form's configuration.
package kd.bos.entity.plugin;

public class Plugin {
    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
