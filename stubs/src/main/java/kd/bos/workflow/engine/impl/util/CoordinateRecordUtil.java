// Stand-in for the workflow engine: who may see coordination (加签) records. A task's coordination records
// are its wf_approvalrecorditem rows (parentTaskId; inviterId invited userId); automatic ones carry the
// record group (groupId) and autoCoordinate = true.
package kd.bos.workflow.engine.impl.util;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CoordinateRecordUtil {
    /** True when the task has coordination records that the user took part in (inviting or invited). */
    public static boolean isShowCoordinate(Long taskId, Long userId) {
        QFilter user = new QFilter("inviterId", "=", userId).or(new QFilter("userId", "=", userId));
        return !Store.query("wf_approvalrecorditem", new QFilter[] {new QFilter("parentTaskId", "=", taskId), user}).isEmpty();
    }

    /** True when the record group has automatic coordination records. */
    public static boolean isCanShowAutoCoordinateRecored(String groupId) {
        QFilter[] filters = {new QFilter("groupId", "=", groupId), new QFilter("autoCoordinate", "=", Boolean.TRUE)};
        return !Store.query("wf_approvalrecorditem", filters).isEmpty();
    }
}
