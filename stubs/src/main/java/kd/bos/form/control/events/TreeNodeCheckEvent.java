// Stand-in for the host platform: a node of a tree was checked or unchecked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
