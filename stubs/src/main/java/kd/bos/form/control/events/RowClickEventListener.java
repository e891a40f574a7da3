// Stand-in for the host platform: hears clicks on entry rows (the plug-ins that implement it handle none here).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
