// Stand-in for the workflow engine: a checked audit point of a node (store entity wf_hiauditpoint:
// processinstanceid, activityid, point, result).
package kd.bos.workflow.engine.impl.cmd.model;

public class AuditPointHistoryRecord {
    private String point;
    private String result;

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
