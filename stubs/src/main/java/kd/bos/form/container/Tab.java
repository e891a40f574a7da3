// Stand-in for the host platform: a tab control; a selection of one of its pages reaches the registered listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Listeners;

public class Tab extends Container {
    public void addTabSelectListener(TabSelectListener listener) {
        Listeners.add(getView(), "tabSelect", getKey(), listener);
    }

    /** Activates the tab page; the view records it under "activeTab" by tab key. */
    public void activeTab(String tabKey) {
        kd.bos.host.Record.of(getView()).put("activeTab", getKey(), tabKey);
    }
}
