// Stand-in for the workflow engine: one node group of an approval record (store entity wf_approvalrecord).
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordGroup implements IApprovalRecordGroup {
    private List<IApprovalRecordItem> children = new ArrayList<>();

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    public void setChildren(List<ApprovalRecordItem> children) {
        this.children = new ArrayList<>(children);
    }
}
