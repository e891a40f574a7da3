// Stand-in for the host platform's scheduler: a click on a background task in the client's task bar.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean clearTask;

    public ClickEventArgs(Object source) {
        super(source);
    }

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
