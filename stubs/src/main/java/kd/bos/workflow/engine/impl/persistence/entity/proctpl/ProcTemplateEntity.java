// Stand-in for the workflow engine: a process template (store entity wf_proctemplate: id, processType).
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

public class ProcTemplateEntity {
    private Long id;
    private String processType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }
}
