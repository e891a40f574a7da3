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

    /**
     * The name of the node the group belongs to.
     */
    String getActivityName();

    /**
     * The decision type of the node; empty or "wait" while it is not decided.
     */
    String getGroupDecisionType();

    /**
     * The rule by which the node was passed, for nodes that have one.
     */
    String getThroughRule();
}
