package kd.bos.workflow.taskcenter.plugin;

/**
 * Plug-in of the PC page where an approver writes the opinion of a decision.
 */
public class ApprovalPageAuditCommentPlugin extends ApprovalPluginNew {
}
