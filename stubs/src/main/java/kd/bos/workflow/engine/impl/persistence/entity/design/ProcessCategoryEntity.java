// Stand-in for the workflow engine: a process category (store entity wf_processcagetory: id, number,
// name, parentid, isleaf, description, applicationid).
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class ProcessCategoryEntity {
    private Long id;
    private String number;
    private LocaleString name;
    private String description;
    private String applicationId;
    private Boolean leaf;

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

    public ILocaleString getILocaleStringName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setILocaleStringName(ILocaleString name) {
        this.name = name == null ? null : LocaleString.fromMap(name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }
}
