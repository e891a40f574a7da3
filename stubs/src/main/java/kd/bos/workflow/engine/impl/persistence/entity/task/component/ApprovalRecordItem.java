// Stand-in for the workflow engine: one approver's entry in an approval record.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private String openId;
    private List<String> trusteeOpenIds;

    @Override
    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** The open ids of the trustees who acted for the approver. */
    public List<String> getTrusteeOpenIds() {
        return trusteeOpenIds;
    }

    public void setTrusteeOpenIds(List<String> trusteeOpenIds) {
        this.trusteeOpenIds = trusteeOpenIds;
    }
}
