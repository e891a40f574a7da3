// Stand-in for the workflow engine: an attachment given with a task's opinion (its name and stored file id).
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;

public interface HistoricAttachmentEntity {
    ILocaleString getName();

    void setName(ILocaleString name);

    Long getUrlId();

    void setUrlId(Long urlId);
}
