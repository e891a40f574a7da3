// Stand-in for the workflow engine: a process category (store entity wf_processcagetory: id, number,
// name, parentid, isleaf).
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class ProcessCategoryEntity {
    private Long id;
    private String number;
    private LocaleString name;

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
}
