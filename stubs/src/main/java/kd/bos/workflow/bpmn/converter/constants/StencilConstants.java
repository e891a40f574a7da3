// Stand-in for the workflow engine: the node kinds of the designer; the groups of these kinds in an approval
// record are nodes without an approver of their own.
package kd.bos.workflow.bpmn.converter.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StencilConstants {
    public static final List<String> HIDE_AUDIT_GROUP_CATEGORIES = Collections.unmodifiableList(
            Arrays.asList("StartEvent", "StartSignalEvent", "EndEvent", "AutoTask", "NotifyTask", "CallActivity"));
}
