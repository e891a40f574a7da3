// Stand-in for the host platform: an HTML control; the content set on it is recorded on the view.
package kd.bos.form.control;

import kd.bos.host.Record;

public class Html extends Control {
    /** Shows the HTML text in the control (the platform's name is spelled this way). */
    public void setConent(String content) {
        Record.of(getView()).put("html", getKey(), content);
    }
}
