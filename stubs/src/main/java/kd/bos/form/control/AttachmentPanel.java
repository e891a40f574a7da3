// Stand-in for the host platform: an attachment panel; the attachments bound to it are recorded under "attachments".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.Record;

public class AttachmentPanel extends Control {
    /** Shows the attachments (one map per file: name, url, size, ...). */
    public void bindData(List<Map<String, Object>> attachments) {
        Record.of(getView()).put("attachments", getKey(), new ArrayList<>(attachments));
    }
}
