// Stand-in for the host platform: a page of a tab control was selected.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    /** The key of the selected tab page. */
    public String getTabKey() {
        return tabKey;
    }
}
