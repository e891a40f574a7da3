// Stand-in for the host platform: a plug-in of a mobile form (it hears the client's location).
package kd.bos.form.plugin;

import kd.bos.bill.events.LocateEvent;

public interface IMobFormPlugin {
    void locate(LocateEvent event);

    /** The mobile page closes (the user leaves it). */
    default void afterMobilePageClose(java.util.EventObject e) {
    }
}
