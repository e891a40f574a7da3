// Stand-in for the workflow engine: the start configuration of a process definition (store entity
// wf_processconfig: procdefid, startcondition, processtype, condruleid).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ProcessConfigEntity {
    private Long procDefId;
    private String startCondition;
    private String processType;
    private Long condRuleId;

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public String getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(String startCondition) {
        this.startCondition = startCondition;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getCondRuleId() {
        return condRuleId;
    }

    public void setCondRuleId(Long condRuleId) {
        this.condRuleId = condRuleId;
    }
}
