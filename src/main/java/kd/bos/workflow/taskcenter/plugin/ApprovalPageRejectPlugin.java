package kd.bos.workflow.taskcenter.plugin;

/**
 * Plug-in of the PC page where an approver rejects a task.
 */
public class ApprovalPageRejectPlugin extends ApprovalPluginNew {
}
