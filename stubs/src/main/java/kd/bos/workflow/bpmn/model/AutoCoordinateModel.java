// Stand-in for the workflow engine: the automatic coordination of a user task; whether the coordinator may change bill fields.
package kd.bos.workflow.bpmn.model;

public class AutoCoordinateModel {
    private boolean autoCoordianteFieldModify;

    public boolean isAutoCoordianteFieldModify() {
        return autoCoordianteFieldModify;
    }

    public void setAutoCoordianteFieldModify(boolean autoCoordianteFieldModify) {
        this.autoCoordianteFieldModify = autoCoordianteFieldModify;
    }
}
