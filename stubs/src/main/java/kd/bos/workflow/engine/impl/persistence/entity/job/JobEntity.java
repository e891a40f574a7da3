// Stand-in for the workflow engine: a job of the engine (what it does and when it was made).
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

public interface JobEntity {
    String getJobHandlerType();

    Date getCreateDate();
}
