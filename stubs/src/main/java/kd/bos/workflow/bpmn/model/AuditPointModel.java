// Stand-in for the workflow engine: the audit points (审批要点) of an audit node.
package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.LocaleString;

public class AuditPointModel {
    private LocaleString auditPointTitle;

    public LocaleString getAuditPointTitle() {
        return auditPointTitle;
    }

    public void setAuditPointTitle(LocaleString auditPointTitle) {
        this.auditPointTitle = auditPointTitle;
    }
}
