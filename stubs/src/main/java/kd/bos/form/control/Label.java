// Stand-in for the host platform: a label control; the text set on it is recorded on the view.
package kd.bos.form.control;

import kd.bos.host.Record;

public class Label extends Control {
    public void setText(String text) {
        Record.of(getView()).put("texts", getKey(), text);
    }
}
