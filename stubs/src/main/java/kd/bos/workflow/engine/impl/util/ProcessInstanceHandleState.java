// Stand-in for the workflow engine: whether an instance can be handled now.
package kd.bos.workflow.engine.impl.util;

public enum ProcessInstanceHandleState {
    NOTEXIST, ISRUNNING, ISRETRYING
}
