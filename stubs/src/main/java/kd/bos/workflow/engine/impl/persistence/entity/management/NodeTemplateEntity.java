// Stand-in for the workflow engine: a node template of the library (store entity wf_nodetemplate: id,
// number, developmentType, "D" for a template a developer made).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class NodeTemplateEntity {
    private Long id;
    private String number;
    private String developmentType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDevelopmentType() {
        return developmentType;
    }

    public void setDevelopmentType(String developmentType) {
        this.developmentType = developmentType;
    }
}
