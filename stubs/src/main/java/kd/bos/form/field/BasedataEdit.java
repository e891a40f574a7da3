// Stand-in for the host platform: a base-data field; its F7 picker tells the registered listeners first.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Listeners;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        Listeners.add(getView(), "beforeF7Select", getKey(), listener);
    }
}
