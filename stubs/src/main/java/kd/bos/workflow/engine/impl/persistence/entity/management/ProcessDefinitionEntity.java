// Stand-in for the workflow engine: a process definition (store entity wf_processdefinition: id, type
// (AuditFlow, BizFlow), primarySubprocess ("sub" for a definition used as a sub-process)).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ProcessDefinitionEntity {
    private Long id;
    private String primarySubprocess;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPrimarySubprocess() {
        return primarySubprocess;
    }

    public void setPrimarySubprocess(String primarySubprocess) {
        this.primarySubprocess = primarySubprocess;
    }
}
