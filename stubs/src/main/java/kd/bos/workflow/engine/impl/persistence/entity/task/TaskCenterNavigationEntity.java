// Stand-in for the workflow engine: an item of the message center's navigation (store entity
// wf_mcnavigation: id, userid (absent or 0 = every user), group = task, transfer, delegate, custom or
// message, number, name, parentid).
package kd.bos.workflow.engine.impl.persistence.entity.task;

public class TaskCenterNavigationEntity {
    private Long id;
    private Long parentid;
    private String number;
    private String name;
    private String group;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentid() {
        return parentid;
    }

    public void setParentid(Long parentid) {
        this.parentid = parentid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
