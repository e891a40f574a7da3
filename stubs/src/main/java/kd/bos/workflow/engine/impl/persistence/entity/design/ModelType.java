// Stand-in for the workflow engine: the kinds of process model.
package kd.bos.workflow.engine.impl.persistence.entity.design;

public enum ModelType {
    AuditFlow, BizFlow, NoCodeFlow
}
