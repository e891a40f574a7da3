// Stand-in for the workflow engine: the kinds of process.
package kd.bos.workflow.api.constants;

public enum ProcessType {
    BizFlow, AuditFlow
}
