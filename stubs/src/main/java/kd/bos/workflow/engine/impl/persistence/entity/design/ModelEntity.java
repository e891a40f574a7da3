// Stand-in for the workflow engine: a process model (store entity wf_model).
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ModelEntity extends Entity {
    String getKey();
}
