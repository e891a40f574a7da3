// Stand-in for the workflow engine: a job row (jobHandlerType, createDate) read onto a bean.
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

public class JobEntityImpl implements JobEntity {
    private String jobHandlerType;
    private Date createDate;

    @Override
    public String getJobHandlerType() {
        return jobHandlerType;
    }

    public void setJobHandlerType(String jobHandlerType) {
        this.jobHandlerType = jobHandlerType;
    }

    @Override
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
