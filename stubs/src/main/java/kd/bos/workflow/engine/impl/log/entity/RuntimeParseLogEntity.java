// Stand-in for the workflow engine: one step of the log of how a bill found its process (store entity
// wf_runtimeparselog: entityNumber, billNo, step, type, content, createDate).
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;

public class RuntimeParseLogEntity {
    private Integer step;
    private String type;
    private String content;
    private Date createDate;

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
