// Stand-in for the host platform: a progress bar; its progress reaches the registered listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressListener;
import kd.bos.host.Listeners;

public class ProgressBar extends Control {
    public void addProgressListener(ProgressListener listener) {
        Listeners.add(getView(), "progress", getKey(), listener);
    }
}
