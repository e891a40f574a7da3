// Stand-in for the host platform: a button.
package kd.bos.form.control;

public class Button extends Control {
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
        kd.bos.host.Listeners.add(view, "itemClick", key, listener);
    }
}
