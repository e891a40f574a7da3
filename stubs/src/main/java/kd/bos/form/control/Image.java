// Stand-in for the host platform: an image control; the picture set on it is recorded on the view.
package kd.bos.form.control;

import kd.bos.host.Record;

public class Image extends Control {
    public void setUrl(String url) {
        Record.of(getView()).put("images", getKey(), url);
    }
}
