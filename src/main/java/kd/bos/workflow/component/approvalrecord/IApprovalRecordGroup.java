package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * One node group of an approval record: the entries of the approvers of that node.
 */
public interface IApprovalRecordGroup {

    /**
     * The entries of the group, one per approver.
     */
    List<IApprovalRecordItem> getChildren();
}
