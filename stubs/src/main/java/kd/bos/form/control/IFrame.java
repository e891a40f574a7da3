// Stand-in for the host platform: an inline frame control; the address set on it is recorded on the view.
package kd.bos.form.control;

import kd.bos.host.Record;

public class IFrame extends Control {
    public void setSrc(String src) {
        Record.of(getView()).put("frames", getKey(), src);
    }
}
