// Stand-in for the workflow engine: a stored engine entity, known by its id.
package kd.bos.workflow.engine.impl.persistence.entity;

public interface Entity {
    Long getId();
}
