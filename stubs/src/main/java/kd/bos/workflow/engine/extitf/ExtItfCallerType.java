// Stand-in for the workflow engine: the callers of an external interface.
package kd.bos.workflow.engine.extitf;

public enum ExtItfCallerType {
    GROUPNAMEFORAPPROVALRECORD
}
