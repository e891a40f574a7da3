// Stand-in for the workflow engine: a process definition (store entity wf_processdefinition: id, key, type
// (AuditFlow, BizFlow), orgunitid, primarySubprocess ("sub" for a definition used as a sub-process)).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ProcessDefinitionEntity {
    private Long id;
    private String primarySubprocess;
    private String key;
    private String type;
    private Long orgUnitId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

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
