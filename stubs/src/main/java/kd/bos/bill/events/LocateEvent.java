// Stand-in for the host platform: a mobile client reports where it is.
package kd.bos.bill.events;

import java.util.EventObject;

public class LocateEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public LocateEvent(Object source) {
        super(source);
    }
}
